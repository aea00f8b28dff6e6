package app.imports

import com.altatix.refactor.operation.CodeSpot
import com.altatix.refactor.operation.Offer
import com.altatix.refactor.operation.OperationKind

/**
 * Extract Variable operation.
 */
class ExtractVariableOperation : RefactorOperation {

    override val kind: OperationKind = OperationKind.EXTRACT_VARIABLE

    override fun createOffer(g: SourceContext, selection: CodeSpot): Offer? {
        // Offer Extract Variable only when a free candidate (no statement-local names) exists;
        // the names are only reported when the operation is applied.
        val candidate = filterFreeCandidates(ExtractCandidates.findCandidates(g, selection), selection, g).firstOrNull()
            ?: return null
        val label = ExtractCandidates.summarize(g.textOf(candidate))
        return Offer(kind, "Extract `$label` as a variable")
    }

    override suspend fun buildPlan(g: SourceContext, selection: CodeSpot, editor: EditorSession): ExtractResult {
        // Same filtering as createOffer, so the offer and the applied edit pick the same candidate.
        val candidates = ExtractCandidates.findCandidates(g, selection)
        // Validation throws before beginEdit, so a rejected extraction starts no edit.
        if (candidates.isEmpty()) {
            throw RefactorException(422, "Select an expression to extract: a value, a call or a calculation.")
        }
        val free = filterFreeCandidates(candidates, selection, g)
        if (free.isEmpty()) {
            // free is empty only when the innermost candidate reads a statement-local name, so
            // this map has at least one entry for entries.first().
            val stripped = ExtractCandidates.collectUsedNames(candidates.first(), g)
            val (name, scope) = stripped.entries.first()
            // An underscored kind is turned into words for the message, for example "a_b" becomes
            // "a b".
            val container = scope.kind.replace('_', ' ')
            throw RefactorException(
                status = 422,
                message = "`$name` exists only inside the $container around it, so a variable declared " +
                    "before the statement cannot read it: extract the whole $container, or use Extract " +
                    "Method to pass `$name` in.",
            )
        }

        val edit = editor.editBuilder()
        val sourceText = edit.readText(g.documentName)
        // All free candidates are passed on, innermost first.
        val op = ExtractVariableResult(g, free, sourceText)
        return op
    }

    /**
     * Candidates that read no statement-local names, innermost first. For a selection
     * (not a caret) whose innermost candidate reads such names, there are none, so the
     * selection is never widened past it.
     */
    private fun filterFreeCandidates(
        candidates: List<SyntaxNode>,
        selection: CodeSpot,
        g: SourceContext,
    ): List<SyntaxNode> {
        val innermost = candidates.firstOrNull() ?: return emptyList()
        if (!selection.caret && ExtractCandidates.collectUsedNames(innermost, g).isNotEmpty()) {
            return emptyList()
        }
        // With a caret, outer candidates that read no statement-local names are still offered,
        // even when inner ones do.
        return candidates.filter { ExtractCandidates.collectUsedNames(it, g).isEmpty() }
    }
}
