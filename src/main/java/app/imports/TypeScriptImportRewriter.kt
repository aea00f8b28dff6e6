/*
 * Repoints TypeScript and JavaScript imports when a declaration moves between files, as the
 * FileRewriter for those languages. collectImports turns each top-level import into a ModuleImport
 * holding the statement, its source string node, the unquoted path, the named specifiers paired
 * with their exported names, and whether a default or namespace binding is present; updateImports
 * reads these for every caller and for the origin. Modules are identified by their path with the
 * script extension stripped, after each specifier is resolved against its file's directory. New
 * lines go to ctx.importLines for the target and ctx.localImportLines for the origin, while caller
 * edits go through ctx.builder.
 */
package app.imports

import com.altatix.refactor.move.ModuleImport
import com.altatix.refactor.move.MoveUser
import com.altatix.refactor.plan.ChangeKind

/**
 * TypeScript / JavaScript rewriter. The work is in the import/export statements:
 *
 *  - exportPrefix is null and exportSuffix is empty. exportIfReferenced prefixes the moved text
 *    with `export` unless the declaration already is an export statement, or unless the origin
 *    does not import it back and no file other than the origin uses it.
 *  - Importers of the origin module are repointed to the target: an importer that is the target
 *    drops the import, a sole-name import gets its path replaced, and otherwise the specifier is
 *    removed and a separate import from the target is added.
 *  - The target gains imports of the origin's imports that the moved code uses and of the pending
 *    names from the origin; the origin imports the moved name back when it still needs it.
 */
class TypeScriptImportRewriter : FileRewriter {
    override fun checkMove(ctx: MoveContext): String? = null

    /**
     * These modules have no package line to write.
     */
    override fun packageHeader(ctx: MoveContext): String = ""

    override fun exportIfReferenced(ctx: MoveContext, text: String): String {
        // An export statement already exports, so prefixing it would produce a double `export`.
        if (ctx.declaration.type == "export_statement") return text
        // Only export when the origin imports it back or another file uses it.
        if (!ctx.isCyclic && ctx.users.none { it.file.path != ctx.source.path }) return text
        return "export $text"
    }

    override fun updateImports(ctx: MoveContext) {
        // Example: src/a.ts gives src/a, which is matched against each importer's resolved
        // specifier.
        val fromKey = stripExtension(ctx.source.path)

        // Importers of the origin module: repoint the moved symbol's import to the target.
        for (user in ctx.users) {
            // The origin's own references are handled by `needsLocalImport`.
            if (user.file.path == ctx.source.path) continue
            // Only top-level import statements are scanned; re-exports and dynamic imports are
            // not.
            for (mi in collectImports(user.file)) {
                // Both sides are extension-free paths, so './a' and './a.ts' name the same module.
                if (resolveRelativeModule(user.file.path, mi.from) != fromKey) continue
                // The match uses the specifier's exported name, so `{ moved as alias }` is found
                // by `moved`.
                val spec = mi.names.find { it.second == ctx.moduleName }?.first ?: continue
                // The first character of the source text is its quote, reused so the added import
                // keeps the file's quoting style.
                val quote = user.file.textOf(mi.source).first()
                // The symbol is now declared in the target itself, so its import there is dropped.
                if (user.file.path == ctx.targetPath) {
                    replaceImportRange(ctx, user, mi, spec)
                } else if (mi.names.size == 1 && !mi.other) {
                    // This is the start of the string's content, so only the path is replaced and
                    // the quotes stay; when the string has no such child, the import is skipped.
                    val unit = mi.source.children.firstOrNull() ?: continue
                    // The new path is built from the importer's directory and the target path
                    // without its extension.
                    ctx.builder.addSpan(
                        user.file.path, user.base,
                        user.file.startOf(unit), user.file.endOf(unit),
                        resolveSpecifier(user.file.path, ctx.targetPath), ChangeKind.IMPORT
                    )
                } else {
                    // The other names, or the default or namespace binding, stay on the old
                    // import, so the moved name is split out into its own import.
                    replaceImportRange(ctx, user, mi, spec)
                    // Insert just after the newline that ends the import statement, or at end of
                    // file when no newline follows. For content "import { a, b } from
                    // './x'\nfoo()", the new line lands before "foo()".
                    val at = user.file.content.indexOf('\n', user.file.endOf(mi.statement)).let { if (it < 0) user.file.content.length else it + 1 }
                    // The specifier text is copied as written, so `moved as alias` keeps its
                    // alias; the added line always ends in a plain newline.
                    ctx.builder.addLine(
                        user.file.path, user.base, at,
                        "import { ${user.file.textOf(spec)} } from $quote${resolveSpecifier(user.file.path, ctx.targetPath)}$quote\n",
                        ChangeKind.IMPORT
                    )
                }
            }
        }

        // Target: gain an import of any origin import the moved code references (the new edge).
        for (mi in collectImports(ctx.source)) {
            // A specifier is taken when its local name (the alias if present, else the exported
            // name) is one the moved code uses; its text is copied whole.
            val named = mi.names
                .filter { ctx.movedSymbols.contains(it.first.childField("alias")?.let { alias -> ctx.source.textOf(alias) } ?: it.second) }
                .map { ctx.source.textOf(it.first) }
            // A relative path is resolved against the origin's directory and then rebuilt from the
            // target's directory; a bare package name is copied as is.
            val fromTarget = if (mi.from.startsWith(".")) {
                val resolved = PathUtils.normalize(PathUtils.directoryOf(ctx.source.path) + "/" + mi.from)
                // `resolved` keeps the extension the origin wrote, so it is passed through unchanged.
                resolveSpecifier(ctx.targetPath, resolved, true)
            } else mi.from
            // Also translate default / namespace imports used by the moved code.
            val defaultImports = mi.statement.findChild("import_clause")?.children
                ?.filter { child ->
                    (child.type == "identifier" && ctx.movedSymbols.contains(ctx.source.textOf(child))) ||
                        (child.type == "namespace_import" && child.children.any { ctx.movedSymbols.contains(ctx.source.textOf(it)) })
                }
                ?.map { ctx.source.textOf(it) }
                ?: emptyList()
            // Example: `import React, { useState } from 'react'` with both used yields the same
            // line for the target; with only useState used it yields `import { useState } from
            // 'react'`.
            val namedPart = if (named.isNotEmpty()) listOf("{ ${named.joinToString(", ")} }") else emptyList()
            val importParts = defaultImports + namedPart
            // resolveRelativeModule gives null for a bare package, so package imports always pass;
            // a relative import of the target itself is dropped.
            if (importParts.isNotEmpty() && resolveRelativeModule(ctx.source.path, mi.from) != stripExtension(ctx.targetPath)) {
                ctx.importLines += "import ${importParts.joinToString(", ")} from '$fromTarget'"
            }
        }
        // Names the moved code still needs from the origin are imported from it, always written
        // with single quotes.
        if (ctx.newImports.isNotEmpty()) {
            ctx.importLines += "import { ${ctx.newImports.joinToString(", ")} } from '${resolveSpecifier(ctx.targetPath, ctx.source.path)}'"
        }

        // Origin: rebind a moved symbol the remaining code still references.
        if (ctx.isCyclic) {
            // This path starts from the origin's directory, unlike the lines above, which start
            // from the target's.
            ctx.localImportLines += "import { ${ctx.moduleName} } from '${resolveSpecifier(ctx.source.path, ctx.targetPath)}'"
        }
    }

    /** Removes the moved symbol's import from [user]'s file: the whole statement when it is the
     *  only name imported, otherwise just the [specifier]. */
    private fun replaceImportRange(ctx: MoveContext, user: MoveUser, mi: ModuleImport, specifier: SyntaxNode) {
        // A default or namespace binding sets mi.other, which keeps the statement so that binding
        // survives.
        val range = if (mi.names.size == 1 && !mi.other) {
            // Remove the whole statement.
            ImportRangeFinder.statementRange(mi.statement, user.file)
        } else {
            // Remove just the matching specifier from the braces.
            ImportRangeFinder.nodeRange(specifier, user.file)
        }
        // `range.last` is inclusive, and the span end is exclusive.
        ctx.builder.addSpan(user.file.path, user.base, range.first, range.last + 1, "", ChangeKind.IMPORT)
    }

    /**
     * keepExtension is set only for paths already resolved from the origin's specifier, whose
     * written extension must stay.
     */
    private fun resolveSpecifier(fromPath: String, toPath: String, keepExtension: Boolean = false): String {
        val dir = PathUtils.directoryOf(fromPath)
        return PathUtils.join(dir, if (keepExtension) toPath else stripExtension(toPath))
    }

    /**
     * Bare package specifiers give null, so they never match a file path.
     */
    private fun resolveRelativeModule(fromPath: String, specifier: String): String? {
        if (!specifier.startsWith(".")) return null
        val dir = PathUtils.directoryOf(fromPath)
        // The specifier is joined to the importing file's directory and normalized before its
        // extension is stripped.
        return stripExtension(PathUtils.normalize("$dir/$specifier"))
    }

    private fun stripExtension(path: String): String {
        // Only the last path segment is examined, so dots in directory names are ignored.
        val slash = path.substringAfterLast('/')
        val dot = slash.lastIndexOf('.')
        // `dot > 0` keeps a leading-dot name such as ".ts" whole. Only script extensions are
        // removed: "src/a.test.ts" becomes "src/a.test", while "x.css" stays.
        if (dot > 0 && slash.substring(dot + 1) in SCRIPT_EXTENSIONS) {
            return path.substring(0, path.length - (slash.length - dot))
        }
        return path
    }

    private fun collectImports(src: SourceContext): List<ModuleImport> {
        val root = src.tree().root
        val out = mutableListOf<ModuleImport>()
        // Only top-level import statements are collected.
        for (node in root.children.filter { it.type == "import_statement" }) {
            // Statements without a source field are skipped.
            val source = node.childField("source") ?: continue
            val clause = node.findChild("import_clause")
            val namedImportsNode = clause?.findChild("named_imports")
            // Specifiers are read only from the braces; with no named imports the list is empty.
            val specs = namedImportsNode?.children?.filter { it.type == "import_specifier" } ?: emptyList()
            // A default or namespace binding sets `other`, which stops the statement from being
            // deleted whole or repointed.
            val other = clause?.children?.any {
                it.type == "identifier" || it.type == "namespace_import"
            } ?: false
            // The path is stored with quotes and backticks trimmed, e.g. './a' gives ./a, and each
            // specifier node is paired with its exported name from the name field, or its whole
            // text when that field is absent.
            val mi = ModuleImport(
                statement = node,
                source = source,
                from = src.textOf(source).trim('\'', '"', '`'),
                names = specs.map { spec ->
                    spec to src.textOf(spec.childField("name") ?: spec)
                },
                other = other
            )
            out.add(mi)
        }
        return out
    }

    companion object {
        /**
         * Listed without the dot, because stripExtension compares the text after the last dot.
         */
        private val SCRIPT_EXTENSIONS = setOf("ts", "tsx", "js", "jsx", "mjs", "cjs", "mts", "cts")
    }
}
