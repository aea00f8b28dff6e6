package app.imports

import com.altatix.refactor.operation.CodeSpot
import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.symbols.SymbolAt

/**
 * The method a refactor runs on: its file, that file's text, its name node, its method node,
 * its declaration node and the [SymbolAt] of its name.
 */
class SymbolTarget(
    /** The file declaring the method. */
    val file: SourceContext,
    /** The text of [file]. */
    val text: BaseText,
    /** The method's name node in [file]. */
    val nameNode: SyntaxNode,
    /** The node [nameNode] resolves to. */
    val methodNode: SyntaxNode,
    /** The method declaration node. */
    val methodDecl: SyntaxNode,
    /** The position of [nameNode]. */
    val symbol: SymbolAt,
) {
    companion object {
        /**
         * Find the name under the start of `spot`.
         *
         * An identifier is accepted when it resolves to a method (paired with `true`), or when one
         * of the four nodes after it in [SourceContext.selfAndAncestors] resolves to a node ending where the
         * identifier ends (paired with `false`). With [allowDeclaration], an offset before the body
         * of a method node found from it yields that method's `getNameNode` node (paired with `true`).
         * Otherwise returns `null`.
         */
        fun findNameAt(
            context: SourceContext,
            spot: CodeSpot,
            allowDeclaration: Boolean,
        ): Pair<SyntaxNode, Boolean>? {
            val analyzer = context.analyzer()

            val node = context.nodeAt(spot.start, spot.start)
            // A node with errors, or whose type does not contain "identifier", goes straight to
            // the declaration fallback.
            val named = node.takeIf { it.errors().isEmpty() && "identifier" in it.type() }
            if (named != null) {
                val declaration = analyzer.findDeclarator(named)
                if (declaration != null && analyzer.isFunction(analyzer.unwrap(declaration))) {
                    return named to true
                }
                // Not a method itself: accept it when a nearby node resolves to something ending
                // where this identifier ends.
                val callee = context.selfAndAncestors(named)
                    .drop(1).take(4)
                    .firstOrNull { analyzer.isCall(it) }
                // Only the first identifier-like node among the four is resolved. Later ones are
                // not tried.
                val resolved = callee?.let { analyzer.getCallee(it) }
                if (resolved != null && context.endOffset(resolved) == context.endOffset(named)) {
                    return named to false
                }
            }
            // Without allowDeclaration, a name that is neither a method nor matched by a nearby
            // node yields null.
            if (!allowDeclaration) {
                return null
            }
            // The fallback searches the raw node and its ancestors, even one that had errors or was
            // not an identifier.
            val decl = context.selfAndAncestors(node).firstOrNull { analyzer.isFunction(it) }
                ?: return null
            val nameNode = analyzer.getNameNode(decl) ?: return null
            val body = analyzer.getBody(decl)
            // The signature ends where the body starts, or at the declaration's end when there is
            // no body. Example: with the body starting at 30, spot 25 is accepted and spot 30 is
            // not.
            val signatureEnd = body ?.let(context::startOffset) ?: context.endOffset(decl)
            return if (spot.start < signatureEnd) nameNode to true else null
        }

        /**
         * Build the target for a name node.
         *
         * A declaration is taken as-is. A use is first looked up to the place of its declaration.
         *
         * @throws RefactorException when [name] cannot be resolved to a method that can be read.
         */
        suspend fun locate(
            context: SourceContext,
            name: SyntaxNode,
            isDeclaration: Boolean,
            paths: Map<String, String>,
            session: EditorSession,
            resolver: ContextResolver,
        ): SymbolTarget {
            val nameText = context.nameOf(name)

            val (declarationContext, declarationName) = if (isDeclaration) {
                context to name
            } else {
                // The use is given as line and column, which is how the place lookup addresses a
                // symbol.
                val range = context.textRanges().range(
                    context.startOffset(name),
                    context.endOffset(name),
                )
                val place = session.placeLookup().findPlace(
                    SymbolAt(
                        session.projectId(),
                        context.path(),
                        context.module(),
                        range.startLine,
                        range.startColumn,
                        session.editBuilder(),
                        paths,
                    ),
                ) ?: throw RefactorException(
                    status = 422,
                    message = "Where `$nameText` is declared could not be found in this folder.",
                )
                // Every failure in locate is reported with status 422 and the name in the message.
                val declarationContext = resolver.resolvePath(place.path) ?: throw RefactorException(
                    status = 422,
                    message = "`$nameText` is declared in a file refactoring cannot read.",
                )
                // The node over the found range becomes the name resolved below. A node with
                // errors is rejected.
                val callee = declarationContext.nodeAt(place.range.start, place.range.end)
                    .takeIf { it.errors().isEmpty() }
                    ?: throw RefactorException(
                        status = 422,
                        message = "Where `$nameText` is declared could not be read.",
                    )
                declarationContext to callee
            }

            val analyzer = declarationContext.analyzer()
            val declarator = analyzer.findDeclarator(declarationName)
                ?: throw RefactorException(
                    status = 422,
                    message = "`$nameText` is not declared as a method here.",
                )
            val methodDecl = analyzer.unwrap(declarator)
                .takeIf { analyzer.isFunction(it) }
                ?: throw RefactorException(
                    status = 422,
                    message = "`$nameText` is not a method.",
                )

            // This range is taken in the declaration file, so symbol points at the declaration
            // even when locate started from a use.
            val range = declarationContext.textRanges().range(
                declarationContext.startOffset(declarationName),
                declarationContext.endOffset(declarationName),
            )
            // The text comes from the edit session for the declaration's path, not from
            // declarationContext.
            val text = session.editBuilder().readText(declarationContext.path())

            val symbol = SymbolAt(
                session.projectId(),
                declarationContext.path(),
                declarationContext.module(),
                range.startLine,
                range.startColumn,
                session.editBuilder(),
                paths,
            )
            // methodNode receives the findDeclarator result, and methodDecl receives its
            // unwrap result.
            return SymbolTarget(declarationContext, text, declarationName, declarator, methodDecl, symbol)
        }
    }
}
