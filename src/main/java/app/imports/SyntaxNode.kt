/*
 * Wraps a tree-sitter node in an immutable snapshot: type, flags and byte offsets are copied at
 * construction, and named children are built eagerly and recursively, each knowing its parent and
 * the field it fills. Field lookups, child searches and walk all run over this snapshot, so
 * nothing in the class reads the native node after construction. Many members are alias names for
 * the same data.
 */
package app.imports

import org.treesitter.TSNode

/**
 * One named node of a parsed tree. [ParseTree] builds the wrappers once per parse, so every tree
 * node has exactly one [SyntaxNode] and nodes compare with `===`. Offsets are UTF-8 bytes.
 */
class SyntaxNode private constructor(node: TSNode, val parent: SyntaxNode?, val fieldName: String?) {
    val type: String = node.type
    /**
     * Renames the JVM getter, whose default name would clash with the `isNamed()` function
     * declared below.
     */
    @get:JvmName("namedFlag")
    val isNamed: Boolean = node.isNamed
    val isExtra: Boolean = node.isExtra
    val hasError: Boolean = node.hasError()
    private val missing: Boolean = node.isMissing
    private val error: Boolean = node.isError
    private val startByte: Int = node.startByte
    private val endByte: Int = node.endByte

    /** The named children, comments included. */
    val children: List<SyntaxNode> = (0 until node.namedChildCount).map {
        SyntaxNode(node.getNamedChild(it), this, node.getFieldNameForNamedChild(it))
    }

    val kind: String get() = type
    val role: String? get() = fieldName
    val isAnonymous: Boolean get() = !isNamed
    val startOffset: Int get() = startByte

    fun type() = type
    fun kind() = type
    fun typeName() = type
    fun parent() = parent
    fun fieldName() = fieldName
    fun label() = fieldName
    fun isNamed() = isNamed
    fun isMissing() = missing
    /**
     * Matches any type containing "comment", e.g. line_comment and block_comment.
     */
    fun isComment() = "comment" in type
    fun isEmpty() = startByte == endByte
    fun startByte() = startByte
    fun endByte() = endByte
    fun start() = startByte
    fun end() = endByte
    fun children() = children
    fun namedChildren() = children
    fun firstNamedChild() = children.firstOrNull()

    /** The error and missing nodes at or below this one. */
    fun errors(): List<SyntaxNode> = walk().filter { it.error || it.missing }.toList()

    /**
     * Returns the first child in the field; fields such as an import's names can repeat, and
     * childrenByField returns them all.
     */
    fun child(field: String): SyntaxNode? = children.firstOrNull { it.fieldName == field }
    fun childByField(field: String) = child(field)
    fun field(field: String) = child(field)
    fun childField(field: String) = child(field)

    fun childrenByField(field: String): List<SyntaxNode> = children.filter { it.fieldName == field }
    fun fields(field: String) = childrenByField(field)
    fun childrenOf(field: String) = childrenByField(field)

    /** The first child of one of [kinds]. */
    fun childOf(vararg kinds: String): SyntaxNode? = children.firstOrNull { it.type in kinds }
    fun findChild(vararg kinds: String) = childOf(*kinds)
    fun childOfType(vararg kinds: String) = childOf(*kinds)
    fun childOfTypes(vararg kinds: String) = childOf(*kinds)
    fun childOfKind(vararg kinds: String) = childOf(*kinds)
    fun childByType(vararg kinds: String) = childOf(*kinds)

    /** The ancestors, nearest first, without this node. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    /** This node and every node below it, in source order. */
    fun walk(): Sequence<SyntaxNode> = sequence {
        yield(this@SyntaxNode)
        for (child in children) yieldAll(child.walk())
    }
    fun allNodes() = walk()
    fun childSequence() = walk()

    override fun toString() = "$type[$startByte, $endByte)"

    companion object {
        /**
         * The only way to construct a node; every other node is created as a child during this
         * call.
         */
        internal fun root(node: TSNode) = SyntaxNode(node, null, null)
    }
}
