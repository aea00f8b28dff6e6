package app.imports

/**
 * Line and indentation helpers over raw source text.
 */
internal object IndentUtils {
    /** Guesses the indent unit: a tab if any line starts with one, else the smallest 2..8 space indent, else 4 spaces. */
    fun detectIndentUnit(text: String): String {
        var smallest = Int.MAX_VALUE
        var atLineStart = true
        var pending = 0
        // A tab at the start of any line, even after spaces, returns a tab.
        for (character in text) {
            if (atLineStart) {
                when (character) {
                    '\t' -> return "\t"
                    ' ' -> pending++
                    '\n' -> pending = 0
                    else -> {
                        // Only indents of 2 to 8 spaces are considered. For example, lines
                        // indented by 4 and 2 spaces give a unit of 2.
                        if (pending in 2..8 && pending < smallest) smallest = pending
                        atLineStart = false
                    }
                }
            }
            // Every newline starts a fresh line count, including one met in the middle of line
            // content.
            if (character == '\n') {
                atLineStart = true
                pending = 0
            }
        }
        return " ".repeat(if (smallest == Int.MAX_VALUE) 4 else smallest)
    }
    /** Returns the leading spaces and tabs of the line containing [index]. */
    fun lineIndent(text: String, index: Int): String {
        val start = lineStart(text, index)
        var end = start
        while (end < text.length && (text[end] == ' ' || text[end] == '\t')) end++
        return text.substring(start, end)
    }

    /** Offset of the first character of the line containing [index]. */
    fun lineStart(text: String, index: Int) = text.lastIndexOf('\n', (index - 1).coerceAtLeast(-1)) + 1

    /** Offset of the next newline from [index], or the text length if there is none. */
    fun lineEnd(text: String, index: Int) = text.indexOf('\n', index).let { if (it < 0) text.length else it }

    /**
     * Replaces [oldPrefix] with [newPrefix] on every line after the first; lines lacking the old
     * prefix lose their leading whitespace, and blank lines become empty.
     */
    fun prefixLines(text: String, oldPrefix: String, newPrefix: String) = text.split('\n').mapIndexed { index, line ->
        val stripped = when {
            // The first line keeps its leading text but still receives the new prefix unless it is
            // blank.
            index == 0 -> line
            line.startsWith(oldPrefix) -> line.substring(oldPrefix.length)
            else -> line.trimStart(' ', '\t')
        }
        // Blank lines are emptied so that no prefix leaves trailing whitespace behind.
        if (stripped.isBlank()) "" else newPrefix + stripped
    }
}
