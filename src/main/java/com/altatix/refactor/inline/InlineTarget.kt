/*
 * Resolves the identifier at a cursor spot into an inlining target, either a function or a local
 * variable. `find` tries three checks in order and returns at the first that matches. First it
 * looks for a declarator that unwraps to a function, then for a nearby call whose callee ends at
 * the identifier. Otherwise it looks for a declaring use of the same name that has an initializer
 * inside the nearest enclosing scope. If none of these match, it returns null.
 */
package com.altatix.refactor.inline

import app.imports.NameUseCollector
import app.imports.SourceContext
import app.imports.SyntaxNode
import com.altatix.refactor.code.UseRole
import com.altatix.refactor.operation.CodeSpot

internal sealed interface InlineTarget {
    data class Function(val name: SyntaxNode, val declared: Boolean) : InlineTarget
    data class Local(val declaration: SyntaxNode, val asked: SyntaxNode, val scope: SyntaxNode) : InlineTarget

    companion object Finder {
        fun find(ctx: SourceContext, spot: CodeSpot): InlineTarget? {
            val analyzer = ctx.analyzer()
            // Only a childless node whose kind contains "identifier" is considered.
            val candidate = ctx.nodeAt(spot.start, spot.start).takeIf { it.children.isEmpty() && it.type.contains("identifier") } ?: return null

            // Because this check runs before the call and local checks, a resolvable function
            // declaration always yields declared = true.
            analyzer.findDeclarator(candidate)?.takeIf { analyzer.isFunction(analyzer.unwrap(it)) }?.let {
                return Function(candidate, declared = true)
            }

            // Only the three nearest enclosing nodes are searched for a call, and the candidate
            // must end exactly where the call's callee ends.
            ctx.selfAndAncestors(candidate).drop(1).take(3).firstOrNull { analyzer.isCall(it) }?.let { call ->
                analyzer.getCallee(call)?.takeIf { ctx.startOf(it) <= ctx.startOf(candidate) && ctx.endOf(candidate) == ctx.endOf(it) }
                    ?.let { return Function(candidate, declared = false) }
            }

            // An identifier the analyzer assigns no role to is rejected before any scope search.
            analyzer.roleOf(candidate, ctx.file) ?: return null

            // The search starts at the candidate itself, not its parent.
            val enclosing = ctx.selfAndAncestors(candidate).firstOrNull { analyzer.isScope(it) } ?: return null
            val askedName = ctx.nameText(candidate)

            val uses = NameUseCollector.collect(enclosing, ctx.file, analyzer)
            val nameDecls = uses.filter { it.name == askedName }
            // This takes the first matching declaration in collection order. If the name is only
            // used, or is declared without an initializer, the result is null.
            val declaring = nameDecls.firstOrNull { it.role == UseRole.DECLARE && analyzer.initializerOf(it.node, ctx.file) != null }
                ?: return null

            // `asked` keeps the cursor's node, which may be a later use rather than the
            // declaration.
            return Local(declaring.node, candidate, enclosing)
        }
    }
}
