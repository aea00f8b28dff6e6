package com.altatix.refactor.extract

import app.imports.SyntaxNode
import app.imports.SourceContext

internal data class Anchor(val list: SyntaxNode, val statement: SyntaxNode) {
    companion object {
        // Walks outward from the earliest node until an enclosing node covers the whole range.
        // Stops at the first barrier.
        fun locate(nodes: List<SyntaxNode>, ctx: SourceContext): Anchor? {
            // An empty list returns null here, before maxOf, which would throw on an empty list.
            val earliest = nodes.minByOrNull { ctx.startOf(it) } ?: return null
            val latestEnd = nodes.maxOf { ctx.endOf(it) }
            var child = earliest
            // The first element is skipped, so the walk starts above earliest.
            ctx.selfAndAncestors(earliest).drop(1).forEach { ancestor ->
                if (ctx.analyzer().isStatementList(ancestor)
                    && ctx.startOf(ancestor) <= ctx.startOf(earliest)
                    && latestEnd <= ctx.endOf(ancestor)
                ) return Anchor(ancestor, child)
                // The candidate test runs first, so a node that is both candidate and barrier is
                // still returned.
                if (ctx.analyzer().isScope(ancestor)) return null
                // child trails one step behind and becomes the anchor's statement.
                child = ancestor
            }
            return null
        }
    }
}
