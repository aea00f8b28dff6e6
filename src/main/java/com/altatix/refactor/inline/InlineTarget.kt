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
            // Only a childless node whose text contains "identifier" is considered.
            val candidate = ctx.nodeAt(spot.start, spot.start).takeIf { it.children.isEmpty() && it.text.contains("identifier") } ?: return null

            analyzer.functionOf(candidate)?.takeIf { analyzer.isFunctionDecl(analyzer.nameOf(it)) }?.let {
                return Function(candidate, declared = true)
            }

            // Only the three nearest enclosing nodes are searched for a call, and the candidate
            // must end exactly where the call's follower ends.
            ctx.descendants(candidate).drop(1).take(3).firstOrNull { analyzer.isCallSite(it) }?.let { call ->
                analyzer.followerOf(call)?.takeIf { ctx.startOf(it) <= ctx.startOf(candidate) && ctx.endOf(candidate) == ctx.endOf(it) }
                    ?.let { return Function(candidate, declared = false) }
            }

            // A name that does not resolve in the scope gives no target.
            analyzer.resolveIn(candidate, ctx.scope()) ?: return null

            val enclosing = ctx.descendants(candidate).firstOrNull { analyzer.isBarrier(it) } ?: return null
            val askedName = ctx.nameText(candidate)

            val usesRef = NameUseCollector.collect(enclosing, ctx.scope(), analyzer)
            val nameDecls = usesRef.filter { it.name == askedName }
            // This takes the first declaring use of the name that also resolves to a declaration;
            // without one there is no target.
            val declAny = nameDecls.firstOrNull { it.role == UseRole.DECLARE && analyzer.declarationIn(it.node, ctx.scope()) != null }
                ?: return null

            return Local(declAny.node, candidate, enclosing)
        }
    }
}
