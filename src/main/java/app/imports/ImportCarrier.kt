package app.imports

import com.altatix.refactor.move.CarriedImport

/**
 * Carries the source file's import lines over to the target file, skipping lines the
 * target already has.
 *
 * @param samePackageOnly only allow moves into a file in the same folder as the source.
 * @param keepUnused carry every import, not only those whose name the moved code uses.
 */
class ImportCarrier(
    private val samePackageOnly: Boolean,
    private val keepUnused: Boolean,
) : FileRewriter {

    override fun checkMove(ctx: MoveContext): String? {
        if (!samePackageOnly) return null
        // Compares folders, not package names, so same-named packages in different folders are
        // still rejected.
        if (PathUtils.directoryOf(ctx.source.path) != PathUtils.directoryOf(ctx.targetPath)) {
            return "A " + ctx.source.analyzer.title + " declaration moves only within its package: pick a file in the same folder."
        }
        return null
    }

    override fun packageHeader(ctx: MoveContext): String {
        val pkg = ctx.source.file.root.children.firstOrNull { it.type.contains("package") }
            ?: return ""
        // Copies the source's package clause verbatim; with no clause, no header is written.
        return ctx.source.text(pkg) + "\n\n"
    }

    override fun updateImports(ctx: MoveContext) {
        // Compares exact trimmed lines; with no target file, nothing counts as present.
        val already = ctx.otherSource?.carriedImports()?.mapTo(mutableSetOf()) { it.line }.orEmpty()
        for (import in ctx.source.carriedImports()) {
            if ((keepUnused || import.name in ctx.movedSymbols) && import.line !in already) {
                ctx.importLines += import.line
            }
        }
    }

    /**
     * Every import line of the file: one per import spec in a grouped import, or the
     * whole declaration when it has no specs.
     */
    private fun SourceContext.carriedImports(): List<CarriedImport> {
        val imports = file.root.children.filter { it.type.contains("import") }
        return imports.flatMap { node ->
            val members = node.childSequence().filter { it.isImportSpec() }.toList()
            // A declaration without specs is carried as its whole trimmed text.
            if (members.isEmpty()) {
                // Named after the first named child of the declaration's identifier.
                return@flatMap listOf(CarriedImport(text(node).trim(), node.childByType("identifier")?.firstNamedChild()?.let { text(it) }))
            }
            // Each spec of a grouped import becomes its own single import line.
            members.map { CarriedImport("import ${text(it).trim()}", importedPackage(it)) }
        }
    }

    /**
     * The name a spec brings in: its explicit package name, or else the last segment
     * of its quoted path.
     */
    private fun SourceContext.importedPackage(spec: SyntaxNode): String? {
        spec.childByField("name")?.let {
            // A name node of any other type leaves the spec with no name.
            return if (it.type == "package_identifier") text(it) else null
        }
        val content = spec.childByField("path")?.children?.firstOrNull { it.type.endsWith("_content") }
        // The _content child is the unquoted path, so "net/http" gives "http".
        return content?.let { text(it).substringAfterLast('/') }
    }

    private fun SyntaxNode.isImportSpec() = type == "import_spec"
}
