/*
 * Proposes names for extracted code and returns the declared type of a name use. The companion
 * suggest reduces the expression, or its callee, to the last name segment and splits it into
 * lower-case words. It drops a leading accessor word when more words remain and joins the rest in
 * the language's case. Each candidate is then numbered past the names used in the nearest scope.
 */
package app.imports

import com.altatix.refactor.flow.NameUse

/** Names for extracted code, and the declared types of the names it takes and gives. */
class NameSuggester(
    private val ctx: SourceContext,
    private val editor: EditorSession,
    private val buffers: Map<String, String>,
) {
    /** The type written at the declaration of [use], or null. */
    suspend fun suggest(use: NameUse?): String? = use?.let { ctx.analyzer.declaredTypeOf(it.node, ctx.file) }

    companion object {
        private const val FALLBACK = "value"

        /**
         * Names for the expression [node]: from the callee, member or identifier it ends in, without a
         * get/is prefix, in the language's case; the plain fallback last. A name the function around
         * already uses gets a number. Never empty.
         */
        fun suggest(node: SyntaxNode, ctx: SourceContext): List<String> {
            val analyzer = ctx.analyzer
            val named = analyzer.getCallee(node) ?: node
            // `user.getName` gives `getName`, the words get and name, and so `name`; in Python
            // `get_user_id` gives `user_id`.
            val last = ctx.textOf(named).split('.', ':', '>', '(', '[').lastOrNull { it.isNotBlank() }.orEmpty().trim()
            val words = Regex("[A-Z]?[a-z0-9]+|[A-Z]+(?![a-z])").findAll(last.replace('_', ' '))
                .map { it.value.lowercase() }.toMutableList()
            if (words.size > 1 && words.first() in setOf("get", "is", "has", "to", "as")) words.removeAt(0)
            val name = if (analyzer.language == "python" || analyzer.language == "rust") words.joinToString("_")
            else words.mapIndexed { i, w -> if (i == 0) w else w.replaceFirstChar(Char::uppercase) }.joinToString("")
            val usable = name.takeIf {
                it.isNotEmpty() && last.all(WordSearch::isIdentChar) && analyzer.extractRefusal(it) == null
            }
            val scope = ctx.selfAndAncestors(node).firstOrNull(analyzer::isScope) ?: ctx.file.root
            val taken = NameUseCollector.collect(scope, ctx.file, analyzer).mapTo(HashSet()) { it.name }
            // Each candidate takes the first of name, name2, name3 not yet used; distinct drops a
            // usable name equal to the fallback.
            return listOfNotNull(usable, FALLBACK).map { name ->
                generateSequence(1) { it + 1 }.map { if (it == 1) name else "$name$it" }.first { it !in taken }
            }.distinct()
        }
    }
}
