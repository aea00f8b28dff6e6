/*
 * Computes half-open deletion ranges from a context's text and node offsets. statementRange widens
 * to the full line when only whitespace and an optional semicolon surround the statement.
 * nodeRange takes a following comma and its spaces if there is one, and otherwise the preceding
 * comma and whitespace.
 */
package app.imports

/** Ranges to delete when an import goes: a whole statement line, or one name with its comma. */
object ImportRangeFinder {
    /** The statement's whole line, newline included, when nothing else stands on it; else the statement. */
    fun statementRange(statement: SyntaxNode, file: SourceContext): IntRange {
        val text = file.text
        val start = file.startOf(statement)
        val end = file.endOf(statement)
        val lineStart = IndentUtils.lineStart(text, start)
        val lineEnd = IndentUtils.lineEnd(text, end)
        val alone = text.substring(lineStart, start).isBlank() &&
            text.substring(end, lineEnd).trim().removePrefix(";").isBlank()
        // When lineEnd equals the text length, minOf stops the range at the end of the text
        // instead of one past it.
        return if (alone) lineStart until minOf(lineEnd + 1, text.length) else start until end
    }

    /** One name of a list with the comma and space that separate it from its neighbour. */
    fun nodeRange(node: SyntaxNode, file: SourceContext): IntRange {
        val text = file.text
        val start = file.startOf(node)
        val end = file.endOf(node)
        var after = end
        while (after < text.length && text[after] == ' ') after++
        if (after < text.length && text[after] == ',') {
            after++
            while (after < text.length && text[after] == ' ') after++
            return start until after
        }
        // In `a, b`, removing a deletes `a, ` and leaves `b`. Removing b finds no comma after it,
        // so the range starts at the preceding comma and deletes `, b`.
        var before = start
        while (before > 0 && text[before - 1].isWhitespace()) before--
        if (before > 0 && text[before - 1] == ',') return (before - 1) until end
        return start until end
    }

}
