/*
 * Maps a language id to its tree-sitter grammar and parses a string with it, wrapping the root in
 * SyntaxNode and ParseTree. Because SyntaxNode copies the whole tree when the root is wrapped,
 * later queries run on that copy. An unknown id throws IllegalArgumentException before any parsing
 * starts.
 */
package app.imports

import org.treesitter.TSLanguage
import org.treesitter.TSParser
import org.treesitter.TreeSitterCpp
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRust
import org.treesitter.TreeSitterSwift
import org.treesitter.TreeSitterTypescript

/** Parses source text with the tree-sitter grammar of a language id. */
object TreeParser {
    private fun grammar(id: String): TSLanguage = when (id) {
        "java" -> TreeSitterJava()
        "kotlin" -> TreeSitterKotlin()
        "python" -> TreeSitterPython()
        "go" -> TreeSitterGo()
        "rust" -> TreeSitterRust()
        "swift" -> TreeSitterSwift()
        "cpp" -> TreeSitterCpp()
        "typescript" -> TreeSitterTypescript()
        "javascript" -> TreeSitterJavascript()
        else -> throw IllegalArgumentException("No grammar for `$id`.")
    }

    fun parse(id: String, source: String): ParseTree {
        // A new parser is created for each call, so calls share no parser state.
        val parser = TSParser()
        parser.setLanguage(grammar(id))
        // Passing no old tree makes this a full parse rather than an incremental one.
        val tree = parser.parseString(null, source)
        return ParseTree(SyntaxNode.root(tree.rootNode))
    }
}
