package app.imports

/**
 * String-level cleanup of snippet text, with no syntax tree involved.
 */
internal object SnippetExtractor {
    /**
     * Returns the trimmed body of the first fenced (triple-backtick) block in the text, or null if
     * that body is empty. If the text contains no fence marker at all, the first non-blank line,
     * trimmed, is returned instead.
     */
    fun extractFencedBlock(text: String): String? {
        val lines = text.lines()
        val openIndex = lines.indexOfFirst { it.trimStart().startsWith("```") }
        if (openIndex < 0) {
            // Without any fence, fall back to the first non-blank line.
            return lines.firstOrNull { it.isNotBlank() }?.trim()
        }
        // An unclosed fence takes everything after the opening marker as the body.
        val closeIndex = ((openIndex + 1) until lines.size).firstOrNull { lines[it].trimStart().startsWith("```") }
        val body = lines.subList(openIndex + 1, closeIndex ?: lines.size).joinToString("\n")
        return body.trim().takeIf { it.isNotEmpty() }
    }

    /**
     * Rewrites a `(...) rest` prefix into `let <rest>`. Text without a leading parenthesis, or
     * without a closing one, is returned untouched.
     */
    fun toLetBinding(text: String): String {
        if (!text.startsWith("(")) return text
        // The first closing parenthesis ends the prefix, so "(a) b" becomes "let b".
        val close = text.indexOf(')')
        if (close < 0) return text
        val rest = text.substring(close + 1).trim()
        return "let $rest"
    }
}
