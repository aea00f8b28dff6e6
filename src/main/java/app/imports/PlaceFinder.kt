package app.imports

import com.altatix.refactor.server.FoundPlace
import com.altatix.refactor.symbols.Places
import com.altatix.refactor.symbols.SymbolAt

/**
 * Finds places by name only: occurrences of the identifier under the cursor in the files that
 * share the clicked file's canonical path, each checked against that file's analyzer.
 */
class PlaceFinder(
    private val store: FileIndex,
    private val settings: ProjectSettings = ProjectSettings.defaults(),
) : PlaceLookup {

    override suspend fun findPlaces(symbol: SymbolAt, excludeImports: Boolean): Places {
        val name = identifierAt(symbol)
            ?: return Places(emptyList(), false, "Name search")

        val candidates = collectCandidates(symbol, name, excludeImports)
            .map { it.first }
        return Places(candidates, false, "Name search")
    }

    /** The resolved occurrence in the clicked file, else the first resolved one anywhere. */
    override suspend fun findPlace(symbol: SymbolAt): FoundPlace? {
        val name = identifierAt(symbol)
            ?: return null

        val resolved = collectCandidates(symbol, name).filter { it.second }.map { it.first }
        // A resolved hit in the clicked file is preferred over one found elsewhere.
        val clickPlace = resolved.firstOrNull { it.path == symbol.path }
        return clickPlace ?: resolved.firstOrNull()
    }

    /** Not supported by name search; always empty. */
    override suspend fun findAllPlaces(symbol: SymbolAt): List<FoundPlace> { return emptyList() }

    /** Not supported by name search; always null. */
    override suspend fun findName(symbol: SymbolAt): String? {return null}

    /** The identifier under the cursor, read off the file's CST. Null when there isn't
     * one. */
    private fun identifierAt(symbol: SymbolAt): String? {
        val source = SourceFile.create(symbol.path, symbol.text) ?: return null
        // nodeAt takes an offset, so the cursor's line and column are converted to one first.
        val byte = OffsetIndex(symbol.text).offsetOf(symbol.line, symbol.column)
        val node = source.nodeAt(byte) ?: return null
        val text = source.textOf(node)
        // Only a node whose kind contains "identifier" yields text, so keywords, literals and
        // punctuation give null and both searches come back empty.
        return text.takeIf { "identifier" in node.kind }
    }

    /** Every occurrence of [name] as a whole identifier in the files resolved for the clicked
     * file, each flagged with whether that file's analyzer resolves it; those in imports are left
     * out when [excludeImports] is set. */
    private suspend fun collectCandidates(
        symbol: SymbolAt,
        name: String,
        excludeImports: Boolean = false,
    ): List<Pair<FoundPlace, Boolean>> {
        // Without a canonical key there is nothing to group files by, so there are no candidates
        // at all.
        val canonical = canonicalPath(symbol.path) ?: return emptyList()
        val files = store.scan(symbol.root)
        val inClickedFile = files.filter { canonicalPath(it) == canonical }
        // The clicked path is appended and duplicates dropped, so the clicked file is searched
        // even when the scan did not return it.
        val candidates = ReferenceResolver.resolve(
            paths = (inClickedFile + symbol.path).distinct(),
            name = name,
            bases = symbol.bases,
        )

        val out = mutableListOf<Pair<FoundPlace, Boolean>>()
        for (path in candidates) {
            val base = symbol.bases.readText(path)
            val analyzer = settings.analyzerFor(path) ?: continue
            val source = SourceFile.create(path, base.text) ?: continue
            // Word hits can fall in comments, strings or a longer token; the checks below keep
            // only an identifier node that starts exactly at the hit and spells the whole name.
            for (offset in WordSearch.findWordOccurrences(base.text, name)) {
                val node = source.nodeAt(offset) ?: continue
                if (!("identifier" in node.kind) ||
                    source.startOf(node) != offset || source.textOf(node) != name
                ) continue
                if (excludeImports && node.ancestors().any(analyzer::isImportNode)) continue
                // The flag records whether this file's analyzer resolves the node; paths with no
                // analyzer or unparseable text were skipped above.
                out += FoundPlace(path, base.lines.range(offset, offset + name.length)) to
                        (analyzer.findDeclarator(node) != null)
            }
        }
        return out
    }

    /** The key two files are compared by; null when the path has none. */
    private fun canonicalPath(path: String): String? = settings.normalize(path)
}
