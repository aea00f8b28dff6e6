/*
 * Rewrites Python import statements when a top-level name moves from one file to another, as the
 * FileRewriter for Python. updateImports first derives a package prefix from callers' absolute
 * imports, turns the source and target paths into dotted module names, and rewrites each caller's
 * matching `from` import. Whether any caller kept relative spelling then decides how the source
 * and target refer to each other. relocateImports copies the source imports that the moved code
 * needs into ctx.importLines, and appendImport moves the name's `__all__` entry. Every edit is
 * queued on ctx.builder as an IMPORT change, and whatever is left untouched is reported through
 * ctx.notes.
 */
package app.imports

import com.altatix.refactor.move.MoveUser
import com.altatix.refactor.plan.ChangeKind

/**
 * Splices Python `import` changes: when code moves files, every caller's
 * `from <module> import X` (and a relative import's depth) must resolve to the
 * new path. Python module paths are dotted and the package layout varies per
 * project, so paths are derived from the callers' own imports rather than
 * assumed from a fixed source root.
 */
class PythonImportRewriter : FileRewriter {

    override fun checkMove(ctx: MoveContext): String? = null

    /**
     * Python has no package declaration, so nothing is written above the moved code.
     */
    override fun packageHeader(ctx: MoveContext): String = ""

    /**
     * The order of steps matters: the caller loop sets usesRelative, which decides sourceRelative,
     * which relocateImports and both back-import lines use, so the loop must run first.
     */
    override fun updateImports(ctx: MoveContext) {
        // Null and empty mean different things here: null means no absolute caller import matched
        // the source, and only then may relative spellings be kept; empty means the files sit at
        // the top level.
        val foundPrefix = existingPackagePrefix(ctx)
        // With no prefix the whole path becomes the module name, e.g. pkg/mod.py gives pkg.mod.
        val prefix = foundPrefix ?: ""
        val sourceModule = toDottedModule(ctx.source.path, prefix)
        val targetModule = toDottedModule(ctx.targetPath, prefix)
        // Set when any caller's rewritten import keeps relative spelling; it is read only after
        // the loop.
        var usesRelative = false

        for (user in ctx.users) {
            // The source's own imports are not rewritten here; its needs are met later by
            // relocateImports and the cycle import line.
            if (user.file.path == ctx.source.path) continue
            // Inserted lines use CRLF when the file contains any CRLF.
            val eol = if (user.file.text.contains("\r\n")) "\r\n" else "\n"
            // importPairs walks the whole tree, so from-imports inside functions or conditionals
            // are rewritten too; per statement only the first name that matches is handled.
            for ((stmt, rawModule) in importPairs(user.file)) {
                // Both spellings are compared in absolute dotted form, so `.mod` and `pkg.mod`
                // both match the source.
                if (resolveRelative(rawModule, user.file.path, prefix) != sourceModule) continue
                // One node per imported name, either a dotted name or an aliased import; its count
                // chooses between removing the whole statement, repointing it, or splitting the
                // name out.
                val names = stmt.fields("name")
                // Names match by their last dotted segment, so an aliased import still matches.
                val nameNode = names.firstOrNull { importedSimpleName(user.file, it) == ctx.moduleName } ?: continue
                // Relative form is kept only when no absolute prefix was found and this caller
                // already used a relative import.
                val useRelative = foundPrefix == null && rawModule.startsWith(".")
                // Recorded so that the source and target later keep relative spelling as well.
                if (useRelative) usesRelative = true
                // Relative example: caller pkg/a/m.py and target pkg/b/n.py give `..b.n`; when an
                // absolute prefix was found, the dotted target module is used instead.
                val moduleText = if (useRelative) relativePath(user.file.path, ctx.targetPath) else targetModule
                // A caller that is the target itself must not import a name it now defines.
                if (user.file.path == ctx.targetPath) {
                    // The target now defines the name itself, so its import of it goes.
                    removeImport(ctx, user, stmt, nameNode, names.size)
                    // The alias binding disappears with the import, so its uses are reported in a
                    // note rather than rewritten.
                    val alias = nameNode.field("alias")?.let { user.file.textOf(it) }
                    if (alias != null) ctx.notes += "${user.file.path} imported `${ctx.moduleName}` as `$alias`; " +
                        "its uses of `$alias` are left as they are."
                } else if (names.size == 1) {
                    // A statement without a module node is skipped rather than failing the whole
                    // move.
                    val moduleNode = stmt.field("module_name") ?: continue
                    // Only the module path is replaced, so the name and any alias stay: `from old
                    // import X as Y` becomes `from new import X as Y`.
                    ctx.builder.addSpan(
                        user.file.path, user.base, user.file.startOffset(moduleNode), user.file.endOffset(moduleNode),
                        moduleText, ChangeKind.IMPORT
                    )
                } else {
                    // Several names share the statement, so only this name is cut, and it gets a
                    // statement of its own that points at the target.
                    removeImport(ctx, user, stmt, nameNode, names.size)
                    // Re-add the name as its own statement after the old one, at the same
                    // indentation; a new line is opened first when the statement ends the file.
                    val src = user.file.text
                    val stmtStart = user.file.startOffset(stmt)
                    val stmtEnd = user.file.endOffset(stmt)
                    // The search starts at the statement's end, so a statement spanning several
                    // lines still gets the new line after its last line.
                    val lineEndIdx = src.indexOf('\n', stmtEnd)
                    // With no newline after the statement, the new import goes at the very end and
                    // sep opens the line first.
                    val afterStmt = if (lineEndIdx < 0) src.length else lineEndIdx + 1
                    // This is the text between the line start and the statement; it is blank only
                    // when the statement begins its line.
                    val indentStr = src.substring(IndentUtils.lineStart(src, stmtStart), stmtStart)
                    // Indentation is copied only when the statement starts its line; after other
                    // code on that line, none is added.
                    val indent = if (indentStr.isBlank()) indentStr else ""
                    // Without a trailing newline the file ends on the statement, so the inserted
                    // line must start with its own line break.
                    val sep = if (lineEndIdx < 0) eol else ""
                    // The name's text is copied as written, alias included, e.g. `from new import
                    // X as Y`.
                    ctx.builder.addLine(
                        user.file.path, user.base, afterStmt,
                        "$sep${indent}from $moduleText import ${user.file.textOf(nameNode)}$eol",
                        ChangeKind.IMPORT
                    )
                }
            }
            // Uses through the module (`module.name`) are only reported, not rewritten.
            if (user.names.any { it.parent()?.type() == "attribute" }) {
                // The note is added once per caller, however many such uses that caller has.
                ctx.notes += "${user.file.path} reaches `${ctx.moduleName}` through its module " +
                    "(`module.${ctx.moduleName}`); that is left as it is."
            }
        }

        // The source keeps relative spelling if any caller did or the source's own from-imports
        // already do.
        val sourceRelative = foundPrefix == null && (usesRelative || importPairs(ctx.source).any { (_, raw) -> raw.startsWith(".") })
        // This must run after sourceRelative is known, because sourceRelative decides how relative
        // module paths in the copied imports are spelled.
        relocateImports(ctx, prefix, sourceRelative)

        // toSource is how the target reaches the source for newImports; fromSource, how the source
        // reaches the target for the cycle line.
        val toSource = if (sourceRelative) relativePath(ctx.targetPath, ctx.source.path) else sourceModule
        val fromSource = if (sourceRelative) relativePath(ctx.source.path, ctx.targetPath) else targetModule
        // newImports are names the moved code still takes from the source; they become a single
        // `from` line on the target.
        if (ctx.newImports.isNotEmpty()) {
            ctx.importLines += "from $toSource import ${ctx.newImports.joinToString(", ")}"
        }
        // localImportLines go to the source, which imports the moved name back from the target.
        if (ctx.isCyclic) ctx.localImportLines += "from $fromSource import ${ctx.moduleName}"
        appendImport(ctx)

        // The two files import each other at load time only when both directions exist, so the
        // warning is given only then.
        if (ctx.isCyclic && ctx.newImports.isNotEmpty()) {
            ctx.notes += "${ctx.source.path} and ${ctx.targetPath} now import each other " +
                "when they load (`${ctx.moduleName}` one way, ${ctx.newImports.joinToString(", ") { "`$it`" }} the other): " +
                "Python stops with an ImportError whichever loads first. Move those too, " +
                "or import inside the function that uses them."
        }
    }

    /**
     * Takes the smallest edit that leaves valid Python: `pass` for the sole statement of a block,
     * the whole statement for a single-name import, or just the name node otherwise. total is the
     * statement's name count, and the block check runs only when it is 1, because a statement that
     * keeps other names stays in place.
     */
    private fun removeImport(
        ctx: MoveContext, user: MoveUser, stmt: SyntaxNode, nameNode: SyntaxNode, total: Int,
    ) {
        // Sole statement of a block: deleting it outright leaves the clause header
        // with nothing to execute — `pass` keeps it valid.
        val parent = if (total == 1) stmt.parent() else null
        // Comments don't count, so a block that holds this import and a comment still needs
        // `pass`.
        val soleInBlock = parent != null && parent.type() == "block" &&
            parent.children().count { !it.isComment() } == 1
        val range = when {
            // The statement's own span, not its full line, is replaced, so `pass` keeps its
            // indentation.
            soleInBlock -> user.file.startOffset(stmt) until user.file.endOffset(stmt)
            // For a single-name statement elsewhere, the whole statement goes, with
            // ImportRangeFinder choosing the range.
            total == 1 -> ImportRangeFinder.statementRange(stmt, user.file)
            else -> ImportRangeFinder.nodeRange(nameNode, user.file)
        }
        // Ranges carry an inclusive last, hence the +1 for the exclusive end.
        ctx.builder.addSpan(
            user.file.path, user.base, range.first, range.last + 1,
            if (soleInBlock) "pass" else "", ChangeKind.IMPORT
        )
    }

    /** The last dotted segment of an imported name. */
    private fun importedSimpleName(src: SourceContext, nameNode: SyntaxNode): String =
        src.textOf(nameNode.field("name") ?: nameNode).substringAfterLast('.')

    /**
     * Pairs each `from` statement anywhere in the tree with its module text as written, leading
     * dots kept, e.g. `..util`; statements without a module node are left out.
     */
    private fun importPairs(src: SourceContext): List<Pair<SyntaxNode, String>> =
        src.tree.root.walk().filter { it.type() == "import_from_statement" }
            .mapNotNull { stmt -> stmt.field("module_name")?.let { stmt to src.textOf(it) } }
            .toList()

    /**
     * Copies the source module's top-level imports that the moved names need into the
     * target's import lines. An `if`/`try` block made only of imports goes along whole
     * when it imports a moved name and the target lacks one of its imports.
     */
    private fun relocateImports(ctx: MoveContext, srcPrefix: String, sourceRelative: Boolean) {
        // Only direct children of the root are examined, so imports inside functions or classes
        // are never copied here.
        val root = ctx.source.tree.root
        val topLevel = root.children()
        fun isImportStmt(n: SyntaxNode) =
            n.type() == "import_statement" || n.type() == "import_from_statement"
        // Gives the name a statement binds: for `from m import X as Y` it is Y, for `from m import
        // a.X` it is X, and plain `import` statements defer to the member boundName.
        fun boundName(stmt: SyntaxNode, n: SyntaxNode): String {
            // The `this.` prefix reaches the class member rather than this local function.
            if (stmt.type() == "import_statement") return this.boundName(ctx.source, n)
            val alias = n.field("alias")
            if (alias != null) return ctx.source.textOf(alias)
            return importedSimpleName(ctx.source, n)
        }
        fun stmtBound(stmt: SyntaxNode): List<String> = stmt.fields("name").map { boundName(stmt, it) }
        // A top-level `if` or `try` goes along whole only when it holds nothing but imports,
        // `pass` and such nested blocks, and one of its imports binds a moved name.
        val importingBlocks = topLevel.filter { it.type() == "if_statement" || it.type() == "try_statement" }
            .filter { block -> isTrivialBlock(block) && block.walk().any(::isImportStmt) }
            .filter { block -> block.walk().filter(::isImportStmt).any { imp -> stmtBound(imp).any { it in ctx.movedSymbols } } }
        // Identifiers used in moved blocks, outside import module paths and aliases, are added so
        // the imports they rely on come along too.
        val needed = ctx.movedSymbols + importingBlocks.flatMap { block ->
            block.walk().filter {
                // Module paths and aliases are not names the block uses. For `if TYPE_CHECKING:
                // from x import Moved`, TYPE_CHECKING is added, so `from typing import
                // TYPE_CHECKING` is copied too.
                it.type() == "identifier" &&
                    it.parent()?.type() != "dotted_name" && it.parent()?.type() != "aliased_import"
            }.map { ctx.source.textOf(it) }.toList()
        }
        // Statements are visited in source order, so ctx.importLines keeps the source's order; a
        // `from __future__` line is copied only when there is no existing target text.
        for (stmt in topLevel) when (stmt.type()) {
            "import_from_statement" -> {
                val moduleNode = stmt.field("module_name") ?: continue
                val rawModule = ctx.source.textOf(moduleNode)
                // Names are matched by the name they bind but copied as written, so `X as Y` stays
                // aliased.
                val imported = stmt.fields("name")
                    .map { boundName(stmt, it) to ctx.source.textOf(it) }
                    .filter { (name, _) -> name in needed }.map { it.second }
                // Relative modules are respelled for the target's location; absolute ones are
                // kept.
                val module = resolveModule(rawModule, ctx, srcPrefix, sourceRelative)
                // An import from the target module itself is dropped, because the target would
                // otherwise import itself.
                if (imported.isNotEmpty() && resolveRelative(rawModule, ctx.source.path, srcPrefix) != toDottedModule(ctx.targetPath, srcPrefix)) {
                    ctx.importLines += "from $module import ${imported.joinToString(", ")}"
                }
            }
            "future_import_statement" ->
                if (ctx.otherSource == null) ctx.importLines += ctx.source.textOf(stmt)
            "import_statement" -> if (stmtBound(stmt).any { it in needed }) ctx.importLines += ctx.source.textOf(stmt)
            "if_statement", "try_statement" -> if (stmt in importingBlocks) {
                // Collects the import statements anywhere inside the block, nested branches
                // included.
                val moved = stmt.walk().filter(::isImportStmt).map { ctx.source.textOf(it) }.toList()
                // With no existing target text, every import counts as missing.
                val have = ctx.otherSource?.text?.lines()?.map(String::trim)?.toSet() ?: emptySet()
                // The block goes whole as soon as one of its imports isn't already a line of the
                // target, compared trimmed.
                if (moved.any { it.trim() !in have }) ctx.importLines += rewriteStatement(stmt, ctx, srcPrefix, sourceRelative)
            }
        }
    }

    /**
     * True when every block under the node holds only imports, `pass`, comments
     * or `if`/`try` statements that are themselves such blocks.
     */
    private fun isTrivialBlock(node: SyntaxNode): Boolean =
        node.walk().filter { it.type() == "block" }.all { block ->
            block.children().all {
                // Example: `try: import a` followed by `except ImportError: a = None` isn't
                // trivial, because the assignment in the except block is not a skippable
                // statement.
                it.isComment() || it.type() in SKIPPABLE_STATEMENTS ||
                    ((it.type() == "if_statement" || it.type() == "try_statement") && isTrivialBlock(it))
            }
        }

    /** Statement text with its relative `from` module paths respelled for the target;
     *  everything else copies verbatim. */
    private fun rewriteStatement(
        stmt: SyntaxNode, ctx: MoveContext, srcPrefix: String, sourceRelative: Boolean
    ): String {
        // Nested module offsets are measured from this start, because out holds only the
        // statement's own text.
        val origin = ctx.source.startOffset(stmt)
        val out = StringBuilder(ctx.source.textOf(stmt))
        // Only relative module paths need respelling; absolute ones are copied unchanged.
        val modules = stmt.walk().filter { it.type() == "import_from_statement" }
            .mapNotNull { it.field("module_name") }
            .filter { ctx.source.textOf(it).startsWith(".") }
            .sortedBy { ctx.source.startOffset(it) }.toList()
        // Back to front, so an earlier spelling change can't shift a later one's offset.
        for (m in modules.asReversed()) {
            // Offsets are made relative to the statement start.
            val rel = IntRange(ctx.source.startOffset(m) - origin, ctx.source.endOffset(m) - origin)
            // The range's last holds the exclusive end offset, so it goes straight to
            // StringBuilder.replace as its exclusive end; offsets are shifted by the statement
            // start because out holds only the statement's text.
            out.replace(rel.first, rel.last, resolveModule(ctx.source.textOf(m), ctx, srcPrefix, sourceRelative))
        }
        return out.toString()
    }

    /**
     * Absolute modules come back unchanged. Under absolute spelling, a relative module becomes its
     * dotted absolute name; otherwise it is re-expressed relative to the target.
     */
    private fun resolveModule(raw: String, ctx: MoveContext, srcPrefix: String, sourceRelative: Boolean): String {
        if (!raw.startsWith(".")) return raw
        if (!sourceRelative) return resolveRelative(raw, ctx.source.path, srcPrefix)
        // Resolve the dots against the source's directory, then express the result relative to the target.
        val depth = raw.takeWhile { it == '.' }
        var dir = PathUtils.directoryOf(ctx.source.path)
        // For `..util` in pkg/a/m.py, dir goes pkg/a, then pkg, so the file is pkg/util.py.
        repeat(depth.length - 1) { dir = PathUtils.directoryOf(dir) }
        val rest = raw.drop(depth.length).replace('.', '/')
        // A bare-dots module names the package itself, so it resolves to its __init__.py.
        val resolved = if (rest.isEmpty()) "$dir/__init__.py" else "$dir/$rest.py"
        // Example: `..util` in pkg/a/m.py with target pkg/b/n.py resolves to pkg/util.py and comes
        // back as `..util`.
        return relativePath(ctx.targetPath, resolved)
    }

    /**
     * Moves the name's `__all__` entry: drops it from the source's list (unless the
     * files import each other) and appends it to the target's existing list when
     * that list lacks it.
     */
    private fun appendImport(ctx: MoveContext) {
        // When the files import each other, the source re-exports the name it imports back, so its
        // entry stays.
        if (!ctx.isCyclic) {
            // Every string entry equal to the name is removed, duplicates included.
            findAllList(ctx.source)?.let { list ->
                val hits = list.children().filter { stringValue(ctx.source, it) == ctx.moduleName }
                for (it in hits) {
                    val src = ctx.source.text
                    val range = ImportRangeFinder.nodeRange(it, ctx.source)
                    val stmtStart = IndentUtils.lineStart(src, range.first)
                    val lineEnd = IndentUtils.lineEnd(src, range.last + 1)
                    // The whole line, newline included, is cut only when the entry stands alone
                    // and a newline follows it; otherwise just the entry is cut.
                    val ownLine = src.substring(stmtStart, range.first).isBlank() &&
                        src.substring(range.last + 1, lineEnd).isBlank() && lineEnd < src.length
                    val cut = if (ownLine) IntRange(stmtStart, lineEnd) else range
                    ctx.builder.addSpan(
                        ctx.source.path, ctx.base, cut.first, cut.last + 1, "", ChangeKind.IMPORT
                    )
                }
            }
        }
        // The target side needs existing target text and an `__all__` list in it; without either,
        // nothing is added.
        val other = ctx.otherSource ?: return
        val list = findAllList(other) ?: return
        // Only static string literals count as entries, so comments inside the list are skipped.
        val entries = list.children().filter { stringValue(other, it) != null }
        // Already listed: nothing is added, so the entry is never duplicated.
        if (entries.any { stringValue(other, it) == ctx.moduleName }) return
        // New entry uses the first entry's quote character, or a double quote in an empty list.
        val quote = entries.firstOrNull()?.let { other.textOf(it).first() } ?: '"'
        val last = entries.lastOrNull()
        // In an empty list the entry goes right after the opening bracket: `__all__ = []` becomes
        // `__all__ = ["name"]`.
        val offset = if (last != null) other.endOffset(last) else other.startOffset(list) + 1
        // An entry placed after a last element gets a comma and space before it: `["a"]` becomes
        // `["a", "name"]`.
        ctx.builder.addLine(
            ctx.targetPath, ctx.targetBase, offset,
            (if (last != null) ", " else "") + "$quote${ctx.moduleName}$quote", ChangeKind.IMPORT
        )
    }

    /** The `__all__ = [...]` list node (top-level), or null when there isn't one. */
    private fun findAllList(src: SourceContext): SyntaxNode? {
        for (top in src.tree.root.children()) {
            // A top-level assignment is parsed inside an expression statement, so it is unwrapped
            // first.
            val stmt = top.unwrapExpression()
            if (stmt.type() != "assignment") continue
            // The left side must read exactly `__all__`.
            if (stmt.field("left")?.let { src.textOf(it) } != "__all__") continue
            // Only the first top-level `__all__` assignment counts; a computed value such as a
            // concatenation yields null.
            val value = stmt.field("right") ?: return null
            return if (value.type() == "list" || value.type() == "tuple") value else null
        }
        return null
    }

    /**
     * Examples: `"name"` gives name, `""` gives the empty string, and `f"{x}"` gives null.
     */
    private fun stringValue(src: SourceContext, n: SyntaxNode): String? {
        if (n.type() != "string") return null // a comment (or other node) isn't an export
        val content = n.children().filter { it.type() == "string_content" }
        if (n.children().none { it.type() == "interpolation" } && content.size <= 1) {
            // A literal with no content part is empty, giving "".
            return content.singleOrNull()?.let { src.textOf(it) } ?: ""
        }
        return null // interpolated or in several parts — can't read a static name from it
    }

    /** Resolves a (possibly relative) import module to a dotted absolute module path. */
    private fun resolveRelative(raw: String, fromPath: String, prefix: String): String {
        // Example with an empty prefix: `..util` from pkg/a/m.py climbs to pkg and gives pkg.util,
        // while `.` alone from pkg/a/m.py gives pkg.a.
        if (!raw.startsWith(".")) return raw
        val depth = raw.takeWhile { it == '.' }
        var dir = PathUtils.directoryOf(fromPath)
        // One dot means the file's own directory, so the number of climbs is the dot count minus
        // one.
        repeat(depth.length - 1) { dir = PathUtils.directoryOf(dir) }
        // Dots alone name the package itself, its `__init__`.
        val rest = raw.drop(depth.length).replace('.', '/').ifEmpty { "__init__" }
        // trimStart drops the leading slash left when dir is empty for a file at the root.
        return toDottedModule("$dir/$rest.py".trimStart('/'), prefix)
    }

    /** What name a plain `import a.b.c` / `import a.b.c as x` binds in the importing module. */
    private fun boundName(src: SourceContext, impNode: SyntaxNode): String {
        // An alias wins: `import a.b as x` binds x.
        impNode.field("alias")?.let { return src.textOf(it) }
        val name = impNode.field("name") ?: impNode
        // `import a.b.c` binds `a`, its first identifier.
        return src.textOf(name.children().firstOrNull { it.type() == "identifier" } ?: impNode)
    }

    /**
     * Returns the first child wrapped by an expression statement, or the node itself.
     */
    private fun SyntaxNode.unwrapExpression(): SyntaxNode =
        if (type() == "expression_statement") children().firstOrNull() ?: this else this

    /** File path to dotted module name, minus the package `prefix`. */
    private fun toDottedModule(path: String, prefix: String): String =
        path.removePrefix(prefix).removeSuffix(".py").removeSuffix("/__init__")
            .replace('/', '.')

    /** Existing package prefix from callers' absolute `from <prefix><mod> import …`. */
    private fun existingPackagePrefix(ctx: MoveContext): String? {
        // The extension is dropped for comparison, e.g. src/pkg/mod.py becomes src/pkg/mod.
        val srcPath = ctx.source.path.removeSuffix(".py")
        for (user in ctx.users) {
            for ((_, raw) in importPairs(user.file)) {
                // Relative imports say nothing about the directory layout, so only absolute ones
                // are used.
                if (raw.startsWith(".")) continue
                val mod = raw.replace('.', '/')
                when {
                    // An empty prefix means a bare top-level layout; null, by contrast, means no
                    // absolute caller import matched, and only then do relative spellings get
                    // used.
                    srcPath == mod -> return ""             // bare top-level layout
                    // Example: source src/pkg/mod.py and a caller's `from pkg.mod import X` give
                    // the prefix src/, the part before the module path. The first matching import
                    // decides.
                    srcPath.endsWith("/$mod") -> return srcPath.removeSuffix(mod)
                }
            }
        }
        return null
    }

    /** Python relative import path (`.sub.mod`) from `fromPath`'s package to `toPath`. */
    private fun relativePath(fromPath: String, toPath: String): String {
        // Example: from pkg/a/m.py to pkg/b/n.py the shared part is pkg, so one extra dot climbs
        // out of a and the path continues with b.n, giving `..b.n`; a target in the same directory
        // gives `.n`.
        val fromDir = PathUtils.directoryOf(fromPath).split('/').filter { it.isNotEmpty() }
        // A package target resolves to its directory: pkg/sub/__init__.py becomes pkg/sub.
        val to = toPath.removeSuffix(".py").removeSuffix("__init__").trimEnd('/')
            .split('/').filter { it.isNotEmpty() }
        var common = 0
        // Counts the leading directories that both paths share.
        while (common < fromDir.size && common < to.size && fromDir[common] == to[common]) common++
        val up = ".".repeat(1 + (fromDir.size - common))
        val down = to.drop(common).joinToString(".")
        return up + down
    }

    private companion object {
        /** Statements a block may hold and still count as import-only. */
        private val SKIPPABLE_STATEMENTS = setOf(
            "import_statement", "import_from_statement", "future_import_statement", "pass_statement"
        )
    }
}
