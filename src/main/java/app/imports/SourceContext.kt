/*
 * Bundles one file's path, base text, parse tree and analyzer, and answers text, offset and node
 * queries by delegating to the parsed file and the base text. Whole-file text always comes from
 * the base, while node text and node offsets come from the parsed file. Many members are aliases
 * of one another, so callers written against different naming styles share a single
 * implementation.
 */
package app.imports

import com.altatix.refactor.plan.BaseText

/** A parsed file in its project: its path, text, syntax tree and analyzer. */
class SourceContext(
    val path: String,
    val base: BaseText,
    val file: SourceFile,
    val analyzer: ExtractAnalyzer,
) {
    fun path() = path
    val documentName get() = path
    fun fileKey() = path

    val tree get() = file
    fun tree() = file

    fun analyzer() = analyzer
    val language get() = analyzer

    val text: String get() = base.text
    val content get() = text
    val sourceText get() = text
    fun sourceText() = text
    fun text() = text

    fun textOf(node: SyntaxNode) = file.textOf(node)
    fun text(node: SyntaxNode) = textOf(node)
    fun nameOf(node: SyntaxNode) = textOf(node)
    fun nameText(node: SyntaxNode) = textOf(node)

    fun startOf(node: SyntaxNode) = file.startOf(node)
    fun start(node: SyntaxNode) = startOf(node)
    fun startOffset(node: SyntaxNode) = startOf(node)
    fun endOf(node: SyntaxNode) = file.endOf(node)
    fun end(node: SyntaxNode) = endOf(node)
    fun endOffset(node: SyntaxNode) = endOf(node)

    /** The deepest node covering `start until end`; for a caret, the node the caret stands in. */
    fun nodeAt(start: Int, end: Int): SyntaxNode {
        // Descends from the root, each step taking the first child that covers the range, and
        // returns the current node once no child does. For a caret a child must start at or before
        // it and end after it, so a caret at 5 with children [0,5) and [5,9) lands in the second.
        var node = file.root
        while (true) {
            node = node.children.firstOrNull {
                startOf(it) <= start && if (start == end) start < endOf(it) else end <= endOf(it)
            } ?: return node
        }
    }
    fun spanOf(start: Int, end: Int) = nodeAt(start, end)
    fun nodeBetween(start: Int, end: Int) = nodeAt(start, end)

    /** `start until end` with the white space around it left out. */
    fun rangeOf(start: Int, end: Int): IntRange {
        // Both ends are clamped into the text, with to never below from, so out-of-range or
        // reversed input yields a short or empty range instead of an exception; e.g. text "  ab ",
        // 0 to 5 gives 2 until 4.
        var from = start.coerceIn(0, text.length)
        var to = end.coerceIn(from, text.length)
        while (from < to && text[from].isWhitespace()) from++
        while (to > from && text[to - 1].isWhitespace()) to--
        return from until to
    }
    fun rangeBetween(start: Int, end: Int) = rangeOf(start, end)

    /** [node] and its ancestors, nearest first. */
    fun selfAndAncestors(node: SyntaxNode): List<SyntaxNode> = generateSequence(node) { it.parent }.toList()
    fun ancestors(node: SyntaxNode) = selfAndAncestors(node)

    fun lineNumber(offset: Int) = base.lines.lineNumber(offset)
    fun textRanges() = base.lines
    val pieces get() = base.lines

    fun indentOf(node: SyntaxNode) = IndentUtils.lineIndent(text, startOf(node))

    /** The folder of the file. */
    fun module() = PathUtils.directoryOf(path)
}
