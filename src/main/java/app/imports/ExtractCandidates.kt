package app.imports

import com.altatix.refactor.code.UseRole
import com.altatix.refactor.operation.CodeSpot

/**
 * Finds the expressions that can be extracted at a selection, the names they read from
 * the enclosing statement, and other places in the code with the same text.
 */
object ExtractCandidates {

    /**
     * Candidates for [spot], innermost first. Walking up from the selection, every
     * extractable node that covers the selection is kept once per span.
     *
     * The walk stops at the first scope, block or statement boundary. For a selection
     * (not a caret), the node that spans it exactly comes first.
     */
    fun findCandidates(g: SourceContext, spot: CodeSpot): List<SyntaxNode> {
        // A caret becomes the empty range start until start, so rangeStart is the caret offset;
        // for example, a caret at 10 gives 10 until 10.
        val range = if (spot.caret) {
            spot.start until spot.start
        } else {
            g.rangeBetween(spot.start, spot.end)
        }
        val rangeStart = range.first
        // The end is exclusive: a range of 4..9 gives 4 to 10, and an empty range gives an end
        // equal to its start.
        val rangeEnd = if (range.isEmpty()) rangeStart else range.last + 1
        val analyzer = g.analyzer
        val nodes = mutableListOf<SyntaxNode>()
        for (node in g.selfAndAncestors(g.spanOf(rangeStart, rangeEnd))) {
            if (analyzer.isScope(node) || analyzer.isBlockBoundary(node) ||
                analyzer.isStatementBoundary(node)
            ) {
                break
            }
            if (g.startOf(node) <= rangeStart && g.endOf(node) >= rangeEnd &&
                isExtractable(node, g)
            ) {
                val last = nodes.lastOrNull()
                // Spans only grow while walking outward, so nodes with equal spans come in a row
                // and only the innermost of them is kept.
                val sameSpan = last !== null && g.startOf(last) == g.startOf(node) &&
                    g.endOf(last) == g.endOf(node)
                if (!sameSpan) nodes.add(node)
            }
        }
        if (!spot.caret) {
            val exactIndex = nodes.indexOfFirst {
                g.startOf(it) == rangeStart && g.endOf(it) == rangeEnd
            }
            if (exactIndex >= 0) {
                val exact = nodes[exactIndex]
                // Only the exact node moves to the front; the rest keep their innermost-first
                // order.
                return listOf(exact) + nodes.filterNot { it === exact }
            }
        }
        return nodes
    }

    /**
     * Names declared by the ancestors of [node], up to the nearest scope, block or
     * statement boundary, each mapped to the nearest ancestor declaring it.
     */
    fun collectNames(node: SyntaxNode, g: SourceContext): Map<String, SyntaxNode> {
        val analyzer = g.analyzer
        val map = mutableMapOf<String, SyntaxNode>()
        // drop(1) skips the node itself, so names it declares do not count as enclosing names.
        for (ancestor in g.selfAndAncestors(node).drop(1)) {
            if (analyzer.isScope(ancestor) || analyzer.isBlockBoundary(ancestor) ||
                analyzer.isStatementBoundary(ancestor)
            ) {
                break
            }
            analyzer.getConflictNames(ancestor, node, g.file).forEach { name ->
                map.putIfAbsent(name, ancestor)
            }
        }
        return map
    }

    /**
     * The names from [collectNames] that [node] reads, each mapped to its declaring
     * ancestor. A lambda parameter like `it` is the usual case: a variable declared
     * before the statement could not read it. Only reads count, and a read is skipped
     * when a node from the use up to [node] declares the name itself.
     */
    fun collectUsedNames(node: SyntaxNode, g: SourceContext): Map<String, SyntaxNode> {
        val declared = collectNames(node, g)
        if (declared.isEmpty()) return declared
        val analyzer = g.analyzer
        val result = linkedMapOf<String, SyntaxNode>()
        for (use in NameUseCollector.collect(node, g.file, analyzer)) {
            val declaration = declared[use.name] ?: continue
            // Each name is kept once, at its first read, and the linked map keeps that order, so
            // the first entry is the first name read.
            if (!use.role.reads || use.name in result) continue
            // The walk covers the use's ancestors up to and including node, so a declaration
            // inside node shadows the outer name.
            val hasInnerDeclaration = generateSequence(use.node.parent, { it.parent })
                .takeWhile { it !== node.parent }
                .any { use.name in analyzer.getConflictNames(it, use.node, g.file) }
            if (!hasInnerDeclaration) result[use.name] = declaration
        }
        return result
    }

    /**
     * A node can be extracted when the analyzer accepts it as a candidate, it is not the
     * target of its parent assignment, and, if it is an identifier leaf, it is read
     * rather than written.
     */
    fun isExtractable(node: SyntaxNode, g: SourceContext): Boolean {
        val analyzer = g.analyzer
        // An expression statement's expression is the whole statement: in its place a bare name does nothing.
        if (!analyzer.isExpression(node) || node.parent?.type == "expression_statement") return false
        val parent = node.parent
        // The left side of an assignment is never a candidate, even if the analyzer accepts it.
        if (parent != null && analyzer.isAssignment(parent) && analyzer.assignedTo(parent) === node) {
            return false
        }
        // A call's callee is no value of its own: `order.price` in `order.price()`.
        if (parent != null && analyzer.isCall(parent) && (node.fieldName == "function" || analyzer.getCallee(parent) === node)) {
            return false
        }
        val isLeaf = node.children.isEmpty()
        if (isLeaf) {
            val role = analyzer.roleOf(node, g.file)
            // Only identifier leaves are checked for their role; other leaves, such as literals,
            // pass.
            if ("identifier" in node.kind && role !== UseRole.READ) return false
        }
        return true
    }

    /**
     * Nodes under [target] with the same kind and the same [textPieces] as [node],
     * sorted by start offset. The children of a matching node are not searched.
     */
    fun findSameTextNodes(
        node: SyntaxNode,
        target: SyntaxNode,
        g: SourceContext,
    ): List<SyntaxNode> {
        val pieces = textPieces(node, g)
        val text = pieces.joinToString("")
        val result = mutableListOf<SyntaxNode>()
        val queue = ArrayDeque(listOf(target))
        while (queue.isNotEmpty()) {
            // Children are pushed in reverse, so popping from the end visits nodes in source
            // order.
            val child = queue.removeLast()
            // The length check is cheap and runs before textPieces builds the pieces.
            if (child.kind == node.kind && g.endOf(child) - g.startOf(child) >= text.length &&
                isExtractable(child, g) && textPieces(child, g) == pieces
            ) {
                // A matching node is not searched further, so a repeat nested in a match is not
                // reported twice. target itself can match.
                result.add(child)
            } else {
                for (i in child.children.indices.reversed()) queue.addLast(child.children[i])
            }
        }
        return result.sortedWith(compareBy { g.startOf(it) })
    }

    /**
     * The text of [node] as an ordered list of pieces: the text of each non-anonymous
     * leaf, plus the source between leaves with its whitespace removed, where any is left.
     */
    fun textPieces(node: SyntaxNode, g: SourceContext): List<String> {
        val pieces = mutableListOf<String>()
        var untilByte = g.startOf(node)
        val queue = ArrayDeque(listOf(node))
        while (queue.isNotEmpty()) {
            val child = queue.removeLast()
            if (child.children.isNotEmpty()) {
                for (i in child.children.indices.reversed()) queue.addLast(child.children[i])
            } else {
                val tokenStart = g.startOf(child)
                // maxOf keeps substring from getting a start past its end when a leaf begins
                // before untilByte.
                val gap = g.sourceText.substring(untilByte, maxOf(untilByte, tokenStart))
                stripWhitespace(gap)?.let(pieces::add)
                // An anonymous leaf adds nothing, and untilByte moves past it, so its text is not
                // picked up as a gap either.
                if (!child.isAnonymous) pieces.add(g.textOf(child))
                untilByte = maxOf(untilByte, g.endOf(child))
            }
        }
        val tail = g.sourceText.substring(untilByte, maxOf(untilByte, g.endOf(node)))
        stripWhitespace(tail)?.let(pieces::add)
        return pieces
    }

    private fun stripWhitespace(text: String): String? =
        text.filterNot(Char::isWhitespace).takeIf(String::isNotEmpty)

    /** Collapse the expression's whitespace and cap its length so it reads as a label. */
    fun summarize(text: String, max: Int = 40): String {
        val oneLine = text.lineSequence().map(String::trim).filter(String::isNotEmpty).joinToString(" ")
        // With max 40, at most 39 characters are kept, plus "…"; trimEnd can make it shorter.
        return if (oneLine.length <= max) oneLine else oneLine.substring(0, max - 1).trimEnd() + "…"
    }
}
