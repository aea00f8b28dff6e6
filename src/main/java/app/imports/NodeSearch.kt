package app.imports

/** Search for declarations used only from within a node. */
object NodeSearch {

    /**
     * The declarations of the file of [ctx] that neither enclose nor lie within [scope], that are
     * not nested inside another scope, and for which [ExtractAnalyzer.isPrivate] holds, whose every
     * other word-wise use as an identifier lies inside [scope] or inside a declaration already
     * collected. Returned in source order.
     */
    fun findOccurrences(
        ctx: SourceContext,
        scope: SyntaxNode
    ): List<SyntaxNode> {
        val analyzer = ctx.analyzer()
        val source = ctx.text()

        // 1. Collect candidate declarations outside [scope]
        val shadowDecls = mutableListOf<Pair<SyntaxNode, String>>()
        val shadowQueue = ArrayDeque(listOf(ctx.file.root))
        while (shadowQueue.isNotEmpty()) {
            val n = shadowQueue.removeLast()
            val nameNode = analyzer.getNameNode(n)
            // A node is a declaration only when its name node's declarator is the node itself.
            // Nodes equal to, inside or around [scope] are excluded.
            if (nameNode != null && analyzer.findDeclarator(nameNode) === n && n !== scope && 
                !n.isEnclosedBy(scope, ctx) && !scope.isEnclosedBy(n, ctx) && 
                analyzer.isPrivate(n, ctx.file)) {
                shadowDecls.add(n to ctx.nameOf(nameNode))
            } else if (n !== scope && !analyzer.isScope(n)) {
                for (child in n.children()) shadowQueue.addLast(child)
            }
        }

        // 2. Fixed-point transitive attribution

        val relevant = mutableListOf(scope)
        var changed = true
        // Repeats until a pass adds nothing, so there are at most one more pass than there are
        // candidates.
        while (changed) {
            changed = false
            for ((curNode, curName) in shadowDecls) {
                if (curNode in relevant) continue
                val nameNode = analyzer.getNameNode(curNode)
                val declStart = nameNode?.let { ctx.startOf(it) }
                // Skips the declaring occurrence and keeps only hits whose covering node is a leaf
                // with an identifier type.
                val words = WordSearch.findWordOccurrences(source, curName).filter { it != declStart && ctx.nodeBetween(it, it + curName.length).let { o -> o.children().isEmpty() && o.type().contains("identifier") } }
                // A declaration with no other uses is never collected. If a is used only in
                // [scope] and b only in a, one pass adds a and the next adds b.
                if (words.isNotEmpty() && words.all { off -> relevant.any { off >= ctx.startOf(it) && off < ctx.endOf(it) } }) {
                    relevant.add(curNode)
                    changed = true
                }
            }
        }

        // 3. Drop [scope] itself and sort by position
        return relevant.drop(1)
            .sortedWith(compareBy { ctx.startOf(it) })
    }


    /** Whether this node's span lies within [outer]'s, both ends included. */
    private fun SyntaxNode.isEnclosedBy(outer: SyntaxNode, ctx: SourceContext): Boolean =
        ctx.startOf(this) >= ctx.startOf(outer) && ctx.endOf(this) <= ctx.endOf(outer)
}
