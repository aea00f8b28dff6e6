package app.imports

import com.altatix.refactor.plan.Certainty
import com.altatix.refactor.plan.Change
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.target.SymbolKind
import java.util.Locale

/**
 * Dynamic-reference finder for Python and JavaScript.
 *
 * Every hit is occurrence-located and flagged [ChangeKind.DYNAMIC] (review-worthy), with its
 * own [Origin.Syntax].
 *
 * For a symbol that plausibly has dynamic references — methods, properties, fields, dependency
 * symbols (the [SymbolKind] set in [DYNAMIC_KINDS]) — this finder scans the same-language
 * [ReferenceSource.candidatePaths] and reports:
 *
 *  - **attribute** access `obj.name` and **member** access `a.b.name`;
 *  - **subscripts** `obj["name"]`, with keys read from string-literal nodes;
 *  - **string-name dispatch** sites: JS object keys (`pair` keys), the Python dynamic
 *    accessors in [DYNAMIC_ACCESSORS] (`getattr`, `hasattr`, `setattr`, `delattr`), and Python
 *    `__all__` entries equal to the symbol;
 *  - **keyword arguments** written bare, `name=` (the `name` child of a Python `keyword_argument`);
 *  - and string-literal contents equal to the old name in subscript/dispatch contexts.
 *
 * It is a pure match-finder over the syntax tree: it only produces occurrences and reads the
 * grammar — it never rewrites files.
 */
class DynamicReferenceContributor(
    private val referenceSource: ReferenceSource,
    private val syntaxSource: SyntaxTreeSource,
    private val languages: ProjectSettings,
) : RenameContributor {

    override fun supports(job: RenameJob): Boolean =
        job.options.dynamic && languages.analyzerFor(job.target.path)?.dynamic == true

    override suspend fun contribute(job: RenameJob): Contribution {
        val target = syntaxSource.describeTarget(job)
        // Symbol kinds outside this set return before any file is loaded.
        if (target.kind !in DYNAMIC_KINDS) return Contribution.EMPTY
        val language = languageOf(job.target.path) ?: return Contribution.EMPTY

        // Candidates are limited to the target's language, so a Python rename never scans
        // JavaScript files.
        val paths = ReferenceResolver.resolve(
            referenceSource.candidatePaths(job).filter { languageOf(it) == language },
            job.oldName,
            job.bases,
        )
        val changes = paths.mapNotNull { path ->
            val base = job.bases.readText(path)
            // A file that cannot be parsed is skipped rather than failing the whole contribution.
            val file = SourceFile.create(path, base.text) ?: return@mapNotNull null
            // Matching is by text alone, so every hit is marked POSSIBLE under the shared dynamic
            // group.
            path to findReferences(file, job.oldName).map { (start, end) ->
                Change(
                    range = base.lines.range(start, end),
                    oldText = job.oldName,
                    newText = job.newName,
                    kind = ChangeKind.DYNAMIC,
                    certainty = Certainty.POSSIBLE,
                    origin = Origin.Syntax(file.language.label),
                    groupId = DYNAMIC_GROUP.id,
                )
            }
        }.filter { it.second.isNotEmpty() }.toMap(HashMap<String, List<Change>>())

        // The group is listed only when at least one change references it.
        return Contribution(changesByFile = changes, groups = if (changes.isEmpty()) emptyList() else listOf(DYNAMIC_GROUP))
    }

    /** Maps a path's file extension to this finder's language id, or null. */
    private fun languageOf(path: String): String? = when (path.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        in PYTHON_EXTENSIONS -> "python"
        in JAVASCRIPT_EXTENSIONS -> "javascript"
        else -> null
    }

    private companion object {
        val DYNAMIC_GROUP = ChangeGroup("dynamic", GroupKind.DYNAMIC, "Dynamic references")
        val DYNAMIC_KINDS = setOf(
            SymbolKind.METHOD, SymbolKind.PROPERTY, SymbolKind.FIELD, SymbolKind.SYMBOL,
        )
        /**
         * Compared after lowercasing in `languageOf`. A path with no dot gives an empty extension,
         * which matches neither set.
         */
        val PYTHON_EXTENSIONS = setOf("py", "pyi")
        val JAVASCRIPT_EXTENSIONS = setOf("js", "jsx", "mjs", "cjs")
        val DYNAMIC_ACCESSORS = setOf("getattr", "hasattr", "setattr", "delattr")

        /** Occurrence ranges of [name] in [file] that read or dispatch it dynamically. */
        fun findReferences(file: SourceFile, name: String): List<Pair<Int, Int>> {
            val hits = ArrayList<Pair<Int, Int>>()

            fun addDirect(node: SyntaxNode?) {
                // Exact text equality only, so a longer name that merely contains the old name is
                // not reported.
                if (node != null && file.textOf(node) == name) hits += file.startOf(node) to file.endOf(node)
            }

            fun addStringContents(node: SyntaxNode?) {
                // Non-string nodes such as identifiers or numbers are ignored here, so only
                // literal keys can match.
                if (node == null || !node.type.contains("string")) return
                val children = node.children
                val content = children.firstOrNull { it.type == "string_content" || it.type == "string_fragment" }
                // Only a literal made of a single content fragment counts as a dispatch key.
                if (content != null && children.count { it.type == "string_content" || it.type == "string_fragment" } == 1) {
                    addDirect(content)
                }
            }

            for (node in file.root.allNodes()) {
                when (node.type) {
                    // obj.name (Python `attribute`)
                    "attribute" -> addDirect(node.child("attribute"))
                    // a.b.name (JS `member_expression`)
                    "member_expression" -> addDirect(node.child("property"))
                    // Python keyword-argument written bare, `name=`.
                    "keyword_argument" -> addDirect(node.child("name"))
                    // JS object-literal key, `{ name: ... }`.
                    "pair" -> {
                        val key = node.child("key")
                        // A string key counts only when it holds a single content fragment; an
                        // identifier key is compared directly.
                        if (key != null && key.type.contains("string")) addStringContents(key) else addDirect(key)
                    }
                    // obj["name"] - the JS subscript's string-literal index.
                    "subscript_expression" -> addStringContents(node.child("index"))
                    // obj["name"] - the Python subscript's string-literal keys.
                    "subscript" -> node.childrenOf("subscript").forEach { addStringContents(it) }
                    // Python `__all__ = [...]` - entries are string dispatch targets.
                    "assignment" -> if (node.child("left")?.let { file.textOf(it) } == "__all__") {
                        // Only direct children of the right-hand side are checked, so only
                        // single-fragment string entries count.
                        node.child("right")?.children?.forEach { addStringContents(it) }
                    }
                    // getattr(obj, "name"), hasattr(obj, "name"), etc. - the string argument.
                    "call" -> {
                        // The callee is compared by its whole text, so only a bare `getattr`-style
                        // name matches; a qualified or aliased call such as `builtins.getattr`
                        // does not.
                        val callee = node.child("function")?.let { file.textOf(it) }
                        if (callee in DYNAMIC_ACCESSORS) {
                            node.child("arguments")?.children?.filter { !it.isComment() }?.getOrNull(1)
                                ?.let { addStringContents(it) }
                        }
                    }
                }
            }
            // Drops ranges reported by more than one rule so each span yields one change, then
            // orders the hits by start offset.
            return hits.distinct().sortedBy { it.first }
        }
    }
}
