/*
 * Moves one top-level declaration, with its attached comments and the top-level nodes found with
 * it, into another file of the same language and rewrites the imports around it. move validates
 * the request, computes whole-line cuts and gathers the names the moved code needs back and the
 * files that use the moved name. It then passes a MoveContext to a language rewriter for a check,
 * import edits and export marking. Every edit is recorded in the context's ContributionBuilder and
 * returned as one Outcome.
 */
package app.imports

import com.altatix.refactor.move.MoveUser
import com.altatix.refactor.operation.Outcome
import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.Origin

/** Moves the top-level declaration at a position to another file, rewriting imports. */
class MoveOperation(
    private val resolver: ContextResolver,
    private val store: TextStore,
    private val index: FileIndex,
    private val root: String,
) {
    suspend fun move(source: SourceContext, offset: Int, targetPath: String): Outcome {
        val analyzer = source.analyzer
        val rewriter = rewriterFor(analyzer.language) ?: throw RefactorException(
            422, "Move cannot move a ${analyzer.title} declaration: it moves Python, TypeScript, JavaScript, Java, " +
                "Kotlin, Go and Swift ones.",
        )
        val top = source.file.root
        // The declaration is the top-level child whose span holds the offset, both ends included.
        val declaration = top.children.firstOrNull { source.startOf(it) <= offset && offset <= source.endOf(it) }
        val nameNode = declaration?.let { nameNode(source, it) }
            ?: throw RefactorException(
                422, "There is no top-level declaration here: put the caret on a function, class or type declared at the top of the file.",
            )
        val name = source.textOf(nameNode)
        if (targetPath == source.path) throw RefactorException(422, "`$name` is already in `$targetPath`: pick another file.")
        if (targetPath.substringAfterLast('/').substringAfterLast('.', "").lowercase() !in analyzer.extensions) {
            throw RefactorException(422, "`$targetPath` is not a ${analyzer.title} file: a declaration moves only to a file of its language.")
        }
        // A missing target reads as BaseText.NEW, compared by identity, and leaves target null, so
        // the move creates the file.
        val target = if (store.readText(targetPath) !== BaseText.NEW) resolver.resolvePath(targetPath) else null
        if (target != null && topLevelNames(target).contains(name)) {
            throw RefactorException(422, "`$targetPath` already declares `$name`.")
        }

        // The declaration, and the declarations only it uses, go; each as whole lines.
        val moved = (listOf(declaration) + NodeSearch.findOccurrences(source, declaration).filter { it.parent === top })
            .sortedBy { source.startOf(it) }
        val cuts = mergeRanges(moved.map { cutRange(source, it) })
        fun isMoved(node: SyntaxNode) = cuts.any { source.startOf(node) in it }
        val movedSymbols = moved.flatMap { identifiers(it) }.mapTo(LinkedHashSet()) { source.textOf(it) }
        // Uses of the name outside the cuts mean the source still needs it: the move is then
        // cyclic and the source becomes a user.
        val remaining = identifiers(top).filter { !isMoved(it) && source.textOf(it) == name }.toList()
        val remainingNames = top.children.filter { !isMoved(it) }.flatMap { topLevelNames(source, it) }
        // Names the source keeps declaring that the moved code uses, other than the moved name,
        // must be imported back.
        var newImports = remainingNames.filter { it in movedSymbols && it != name }.distinct()
        // Where the source's package is its folder, the moved code also took names from the folder's other files.
        if (rewriter is JavaImportMover) newImports = (newImports + packageNames(source, targetPath).filter { it in movedSymbols }).distinct()

        // Users are other files of the language whose text holds the name as a word, kept only
        // when their parse has identifier leaves with that name; the target reuses its resolved
        // context.
        val users = index.scan(root).filter { path ->
            path != source.path && path.substringAfterLast('.', "").lowercase() in analyzer.extensions &&
                WordSearch.findWordOccurrences(store.readText(path).text, name).isNotEmpty()
        }.mapNotNull { path ->
            val file = (if (path == targetPath) target else resolver.resolvePath(path)) ?: return@mapNotNull null
            val names = identifiers(file.file.root).filter { file.textOf(it) == name }.toList()
            if (names.isEmpty()) null else MoveUser(file, file.base, names)
        } + listOfNotNull(remaining.takeIf { it.isNotEmpty() }?.let { MoveUser(source, source.base, it) })

        val title = "Move `$name` to $targetPath"
        val ctx = MoveContext(
            source, declaration, name, targetPath, target, users, movedSymbols, newImports, remaining.isNotEmpty(),
            ContributionBuilder(Origin.Syntax(analyzer.title), ChangeGroup("move", GroupKind.CODE, title)),
        )
        rewriter.checkMove(ctx)?.let { throw RefactorException(422, it) }
        // A staying private declaration that the target must import back adds a warning; the move
        // still goes ahead.
        for (node in top.children) {
            val kept = topLevelNames(source, node).firstOrNull { it in newImports } ?: continue
            if (!isMoved(node) && analyzer.isPrivate(node, source.file)) {
                ctx.notes += "`$kept` stays private to ${source.path}, yet the moved code uses it: widen its visibility or move it too."
            }
        }

        val text = source.text
        // Cut ranges are inclusive, so each deletion ends at last + 1.
        for (cut in cuts) ctx.builder.addSpan(source.path, source.base, cut.first, cut.last + 1, "", ChangeKind.CODE)
        // The rewriter records its import edits here; the import lists read below hold only what
        // it added.
        rewriter.updateImports(ctx)

        // Python leaves two blank lines between top-level declarations, the others one.
        val gap = if (analyzer.language == "python") "\n\n" else "\n"
        // Each moved node starts at the line of its attached comments and runs to the end of its
        // last line, and only the declaration goes through exportIfReferenced. Pieces end in one
        // newline with the gap between them, so Python functions get two blank lines.
        val movedText = moved.joinToString(gap) { node ->
            val comments = text.substring(IndentUtils.lineStart(text, attachedStart(source, node)), source.startOf(node))
            val code = text.substring(source.startOf(node), IndentUtils.lineEnd(text, source.endOf(node)))
            comments + (if (node === declaration) rewriter.exportIfReferenced(ctx, code) else code).trimEnd() + "\n"
        }
        val imports = ctx.importLines.distinct()
        // A missing or blank target gets the header, the imports, a gap and the moved text; a
        // missing one is added as a new file, and a blank one is replaced whole.
        if (target == null || target.text.isBlank()) {
            val content = rewriter.packageHeader(ctx) + (if (imports.isEmpty()) "" else imports.joinToString("") { "$it\n" } + gap) + movedText
            if (target == null) ctx.builder.addDeclaration(targetPath, content)
            else ctx.builder.addSpan(targetPath, target.base, 0, target.text.length, content, ChangeKind.DECLARATION)
        } else {
            val lacking = imports.filterNot { imports(target, it) }
            val at = PathUtils.insertionOffset(target)
            val end = target.text.trimEnd().length
            // A target of nothing but its header and imports takes the new imports at its end, before the moved text.
            val atEnd = lacking.isNotEmpty() && at >= end
            if (lacking.isNotEmpty() && !atEnd) {
                ctx.builder.addLine(targetPath, target.base, at, PathUtils.renderLines(lacking, target, at), ChangeKind.IMPORT)
            }
            val lastLine = target.text.substring(IndentUtils.lineStart(target.text, end), end).trim()
            // The tail then puts the imports after a blank line below the package clause, giving
            // `package a\n\nimport x\n\n` before the moved text.
            val tail = if (!atEnd) "" else (if (lastLine.startsWith("package")) "\n\n" else "\n") + lacking.joinToString("\n")
            // The target's trailing whitespace is replaced, so the moved text follows one blank
            // line after the last non-blank character, or two in Python.
            ctx.builder.addSpan(targetPath, target.base, end, target.text.length, tail + "\n" + gap + movedText, ChangeKind.DECLARATION)
        }
        if (ctx.localImportLines.isNotEmpty()) {
            val at = PathUtils.insertionOffset(source)
            val lines = PathUtils.renderLines(ctx.localImportLines.distinct(), source, at)
            ctx.builder.addLine(source.path, source.base, at, lines, ChangeKind.IMPORT)
        }
        return Outcome(title, listOf(ctx.builder.toContribution()), warnings = ctx.notes)
    }

    private fun rewriterFor(language: String): FileRewriter? = when (language) {
        "python" -> PythonImportRewriter()
        "typescript", "javascript" -> TypeScriptImportRewriter()
        "java", "kotlin" -> JavaImportMover()
        "go" -> ImportCarrier(samePackageOnly = true, keepUnused = false)
        "swift" -> ImportCarrier(false, true)
        else -> null
    }

    /** The identifier leaves at or below [node]. */
    private fun identifiers(node: SyntaxNode) = node.walk().filter { it.children.isEmpty() && "identifier" in it.type }

    /** [file] already has [line], or an import of its that binds every name the line names. */
    private fun imports(file: SourceContext, line: String): Boolean {
        if (file.text.lines().any { it.trim() == line.trim() }) return true
        // Otherwise the line is parsed alone under the file's path; a failed parse gives no names
        // and so false.
        val names = SourceFile.create(file.path, line)?.let { parsed -> identifiers(parsed.root).mapTo(HashSet(), parsed::textOf) }.orEmpty()
        // One import statement, top-level or inside an import_list, whose identifiers include
        // every name of the line is enough.
        return names.isNotEmpty() && file.file.root.children.flatMap { if (it.type == "import_list") it.children else listOf(it) }
            .filter { "import" in it.type }.any { statement -> identifiers(statement).mapTo(HashSet(), file::textOf).containsAll(names) }
    }

    /** The name a top-level [node] declares, as a list of none or one. */
    private fun topLevelNames(file: SourceContext, node: SyntaxNode): List<String> = listOfNotNull(nameNode(file, node)?.let(file::textOf))

    /** The name node of a top-level [node], through its wrappers and a statement made of one assignment. */
    private fun nameNode(file: SourceContext, node: SyntaxNode): SyntaxNode? {
        // A statement of exactly one child, such as a top-level assignment, is looked through to
        // that child.
        val declared = file.analyzer.unwrap(node).let { if (it.type == "expression_statement") it.children.singleOrNull() ?: it else it }
        return file.analyzer.getNameNode(declared)?.takeIf { "identifier" in it.type }
    }

    private fun topLevelNames(file: SourceContext): List<String> = file.file.root.children.flatMap { topLevelNames(file, it) }

    /** The top-level names the other files of the source's folder declare: its package, outside the source and target. */
    private fun packageNames(source: SourceContext, targetPath: String): List<String> = index.scan(root).filter {
        // A file counts when its folder equals source.module(), its extension is the language's
        // and it is neither source nor target; unresolvable files add nothing.
        it != source.path && it != targetPath && PathUtils.directoryOf(it) == source.module() &&
            it.substringAfterLast('.', "").lowercase() in source.analyzer.extensions
    }.flatMap { path -> resolver.resolvePath(path)?.let(::topLevelNames).orEmpty() }

    /** Where [node]'s text starts with the comments right above it. */
    private fun attachedStart(file: SourceContext, node: SyntaxNode): Int {
        val siblings = node.parent?.children ?: return file.startOf(node)
        var start = file.startOf(node)
        for (sibling in siblings.subList(0, siblings.indexOf(node)).asReversed()) {
            // Comments directly above are taken one by one; a gap with more than one newline, a
            // blank line, stops the walk.
            if (!sibling.isComment() || file.text.substring(file.endOf(sibling), start).count { it == '\n' } > 1) break
            start = file.startOf(sibling)
        }
        return start
    }

    /** The whole lines of [node] with its comments and the blank lines after it; those before it when it ends the file. */
    private fun cutRange(file: SourceContext, node: SyntaxNode): IntRange {
        val text = file.text
        var start = IndentUtils.lineStart(text, attachedStart(file, node))
        // The cut ends past the newline of the node's last line, or at the end of a file without
        // one.
        var end = IndentUtils.lineEnd(text, file.endOf(node)).let { if (it < text.length) it + 1 else it }
        while (end < text.length && text.substring(end, IndentUtils.lineEnd(text, end)).isBlank()) {
            end = minOf(IndentUtils.lineEnd(text, end) + 1, text.length)
        }
        // A cut reaching the end of the file takes the blank lines before it instead, so the
        // source does not end in blank lines.
        if (end == text.length) {
            while (start > 0 && text.substring(IndentUtils.lineStart(text, start - 1), start).isBlank()) {
                start = IndentUtils.lineStart(text, start - 1)
            }
        }
        return start until end
    }

    private fun mergeRanges(ranges: List<IntRange>): List<IntRange> = ranges.sortedBy { it.first }.fold(mutableListOf()) { merged, range ->
        val last = merged.lastOrNull()
        // Sorted by start, a range joins the previous one when it begins at most one past its end:
        // 0..9 and 10..20 become 0..20.
        if (last != null && range.first <= last.last + 1) merged[merged.lastIndex] = last.first..maxOf(last.last, range.last)
        else merged += range
        merged
    }
}
