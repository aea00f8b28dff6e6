/*
 * Rewrites the package header and imports when a declaration moves between files of a language
 * with dotted packages. updateImports works in three passes: it fixes each other user file's
 * import of the declaration by removing, retargeting or adding one, then gathers the source
 * imports the moved code needs, then adds imports back to the old package when the packages
 * differ. targetPackage supplies the destination package, and qualifiedImports turns import
 * declarations into records that the passes match by path, alias and wildcard flag.
 */
package app.imports

import com.altatix.refactor.move.QualifiedImport
import com.altatix.refactor.plan.ChangeKind

/**
 * Writes the package header and rewrites imports for languages with dotted packages
 * and qualified imports: single, wildcard and aliased ones.
 */
class JavaImportMover : FileRewriter {
    override fun checkMove(ctx: MoveContext): String? = null

    override fun packageHeader(ctx: MoveContext): String {
        val destination = ctx.targetPackage()
        // An empty destination means the default package, so no header is written.
        return if (destination.isEmpty()) "" else "package $destination${ctx.source.analyzer.statementTerminator}\n\n"
    }

    override fun updateImports(ctx: MoveContext) {
        val lineEnd = ctx.source.analyzer.statementTerminator
        val sourcePackage = ctx.source.packageName()
        val destinationPackage = ctx.targetPackage()
        // Fully qualified names before and after the move: package "a.b" with module "Foo" gives
        // "a.b.Foo", and an empty package gives just "Foo".
        val entityOld = join(sourcePackage, ctx.moduleName)
        val entityNew = join(destinationPackage, ctx.moduleName)

        for (user in ctx.users) {
            // The source file's own imports are handled by the loop after this one.
            if (user.file.path == ctx.source.path) continue
            val userPackage = user.file.packageName()
            val imports = user.file.qualifiedImports()
            // Only a single-name import of the exact old path counts; wildcard imports never match
            // here.
            val kept = imports.firstOrNull { !it.wildcard && it.path == entityOld }
            when {
                // The import is deleted when the user is the target file itself, or shares the
                // destination package with no alias; an aliased import falls through to the next
                // branch and is retargeted instead.
                kept != null && (user.file.path == ctx.targetPath ||
                    (userPackage == destinationPackage && kept.alias == null)) -> {
                    val span = ImportRangeFinder.statementRange(kept.node, user.file)
                    // The range's last offset is inclusive, so one is added to get the exclusive
                    // end.
                    ctx.builder.addSpan(
                        user.file.path, user.base, span.first, span.last + 1, "", ChangeKind.IMPORT,
                    )
                }
                // Only the path node is replaced, so any alias and the terminator stay as written.
                kept != null && entityNew != entityOld -> ctx.builder.addSpan(
                    user.file.path,
                    user.base,
                    user.file.startOf(kept.pathNode),
                    user.file.endOf(kept.pathNode),
                    entityNew,
                    ChangeKind.IMPORT,
                )
                // No import is added when both packages are equal, when the user already sits in
                // the destination package, or when needsImport finds it unnecessary.
                sourcePackage == destinationPackage ||
                    userPackage == destinationPackage ||
                    !needsImport(user.file, userPackage, imports, sourcePackage, ctx.moduleName) -> Unit
                else -> {
                    val offset = PathUtils.insertionOffset(user.file)
                    ctx.builder.addLine(
                        user.file.path,
                        user.base,
                        offset,
                        PathUtils.renderLines(listOf("import $entityNew$lineEnd"), user.file, offset),
                        ChangeKind.IMPORT,
                    )
                }
            }
        }

        for (import in ctx.source.qualifiedImports()) {
            // Wildcard imports are always carried; others only when their local name is among the
            // moved symbols.
            if (!import.wildcard && import.local !in ctx.movedSymbols) continue
            ctx.importLines += ctx.source.text(import.node).trim()
        }

        if (sourcePackage != destinationPackage) {
            for (entity in ctx.newImports) ctx.importLines += "import ${join(sourcePackage, entity)}$lineEnd"
            // Only in the cyclic case does the new location also go into localImportLines.
            if (ctx.isCyclic) ctx.localImportLines += "import $entityNew$lineEnd"
        }
    }

    /**
     * `true` only when the file reached the moved declaration through its old package
     * (same package, or a wildcard import of it), imports nothing under that name and
     * declares nothing by that name itself.
     */
    private fun needsImport(
        file: SourceContext,
        filePackage: String,
        imports: List<QualifiedImport>,
        previous: String,
        symbol: String,
    ): Boolean {
        val samePackage = filePackage == previous
        // A file in package "x" with no "import a.b.*" never saw the declaration unqualified, so
        // it needs nothing.
        if (!samePackage && imports.none { it.wildcard && it.path == previous }) return false
        if (imports.any { it.local == symbol }) return false
        val analyzer = file.analyzer
        // A top-level declaration with the same name would clash with an added import.
        return file.file.root.children.none { analyzer.getNameNode(analyzer.unwrap(it))?.let(file::text) == symbol }
    }

    /**
     * The target file's package when it exists; otherwise the target folder read as a
     * package, relative to the source root implied by the source file's folder and package.
     */
    private fun MoveContext.targetPackage(): String {
        otherSource?.let { return it.packageName() }
        val sourcePackage = source.packageName()
        val sourceDirs = PathUtils.directoryOf(source.path).split('/').filter { it.isNotEmpty() }
        val packageParts = sourcePackage.split('.').filter { it.isNotEmpty() }
        // For source "src/a/b/Foo.java" in package "a.b", the root is "src", so target folder
        // "src/c/d" gives "c.d"; a target outside "src", or a package that does not match the
        // folder tail, keeps "a.b".
        if (packageParts.isNotEmpty() && sourceDirs.takeLast(packageParts.size) == packageParts) {
            val rootDirs = sourceDirs.dropLast(packageParts.size)
            val targetDirs = PathUtils.directoryOf(targetPath).split('/').filter { it.isNotEmpty() }
            if (targetDirs.take(rootDirs.size) != rootDirs) return sourcePackage
            return targetDirs.drop(rootDirs.size).joinToString(".")
        }
        return sourcePackage
    }

    private fun join(prefix: String, name: String): String = if (prefix.isEmpty()) name else "$prefix.$name"

    private fun SourceContext.packageName(): String {
        val children = file?.root?.children ?: return ""
        val pkg = children.firstOrNull { it.type.contains("package") } ?: return ""
        return pkg.childByType("identifier", "scoped_identifier")?.let { qualifiedName(it) } ?: ""
    }

    private fun SourceContext.qualifiedName(node: SyntaxNode): String {
        // Leaves are sorted by offset so the dotted name follows source order.
        return node.childSequence().filter { it.isIdentifierLeaf() }.sortedBy { it.startOffset }
            .map { text(it) }.joinToString(".")
    }

    private fun SourceContext.qualifiedImports(): List<QualifiedImport> {
        val declarations = mutableListOf<SyntaxNode>()
        for (child in file.root.children) {
            when {
                // Declarations inside an import_list are flattened into the same list as top-level
                // ones.
                child.type == "import_list" -> declarations += child.children.filter {
                    it.type.contains("import")
                }
                child.type.contains("import") -> declarations += child
            }
        }
        return declarations.mapNotNull { declaration ->
            val path = declaration.childByType("identifier", "scoped_identifier") ?: return@mapNotNull null
            val alias = declaration.childByType("import_alias")?.children?.lastOrNull()?.let { text(it) }
            QualifiedImport(declaration, qualifiedName(path), path, declaration.childByType("wildcard_import", "asterisk") != null, alias)
        }
    }

    private fun SyntaxNode.isIdentifierLeaf() = children.isEmpty() && type.contains("identifier")
}
