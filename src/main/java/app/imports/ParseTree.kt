/*
 * Holds one root node and returns that same node on every call.
 */
package app.imports

/** A parsed source: the wrapper tree, built once. */
class ParseTree(private val root: SyntaxNode) {
    fun rootNode(): SyntaxNode = root
}
