/*
 * Wraps a parse tree together with its source text and turns the UTF-8 byte ranges the syntax
 * nodes report into string indices through a ByteOffsetMap built once per file. Node positions,
 * node text and lookup by position all go through that map, so callers only ever deal in string
 * indices.
 */
package app.imports

import com.altatix.sourceparser.Language

/** A parsed source file: syntax tree plus conversion between UTF-16 indices and UTF-8 byte offsets. */
class SourceFile(
    val language: Language,
    val source: String,
    private val tree: ParseTree,
) {
    private val offsetMap = ByteOffsetMap(source)

    val root: SyntaxNode get() = tree.rootNode()

    fun startOf(node: SyntaxNode): Int = offsetMap.byteToChar(node.startByte())

    fun endOf(node: SyntaxNode): Int = offsetMap.byteToChar(node.endByte())

    fun textOf(node: SyntaxNode): String =
        source.substring(startOf(node), endOf(node))

    /**
     * Returns the deepest node covering the offset. It clamps the offset into the source, descends
     * from the root into the first child whose end-exclusive byte range holds it, and stops at the
     * first node with no such child.
     */
    fun nodeAt(offset: Int): SyntaxNode? {
        val byte = offsetMap.charToByte(offset.coerceIn(0, source.length))
        var node = tree.rootNode()
        if (byte < node.startByte() || byte > node.endByte()) return null
        while (true) {
            val next = node.children().firstOrNull {
                byte >= it.startByte() && byte < it.endByte()
            } ?: return node
            node = next
        }
    }

    companion object {
        fun create(languageId: String, source: String): SourceFile? {
            val language = Language.of(languageId) ?: return null
            if (!language.code) return null
            // A parser exception is treated like an unknown language, and null is returned.
            val tree = runCatching { TreeParser.parse(language.id, source) }.getOrNull() ?: return null
            return SourceFile(language, source, tree)
        }
    }
}
