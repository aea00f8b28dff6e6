/*
 * Maps offsets to 1-based lines and columns and back, using the start offset of every line,
 * computed once from the text.
 */
package app.imports

import com.altatix.refactor.plan.TextRange

/** The line index of a text: offsets to 1-based lines and columns and back. */
class OffsetIndex(private val text: String) {
    private val lineStarts: IntArray = buildList {
        add(0)
        text.forEachIndexed { index, c -> if (c == '\n') add(index + 1) }
    }.toIntArray()

    /** The 1-based line of [offset]. */
    fun lineNumber(offset: Int): Int {
        val found = lineStarts.binarySearch(offset.coerceIn(0, text.length))
        return if (found >= 0) found + 1 else -found - 1
    }

    /** The offset of 1-based [line] and [column], kept within the text. */
    fun offsetOf(line: Int, column: Int): Int {
        val start = lineStarts[(line - 1).coerceIn(0, lineStarts.size - 1)]
        return (start + column - 1).coerceIn(0, text.length)
    }

    /**
     * Columns count from 1 at the line's start offset.
     */
    private fun columnOf(offset: Int, line: Int) = offset - lineStarts[line - 1] + 1

    fun range(start: Int, end: Int): TextRange {
        val startLine = lineNumber(start)
        val endLine = lineNumber(end)
        return TextRange(start, end, startLine, columnOf(start, startLine), endLine, columnOf(end, endLine))
    }
}
