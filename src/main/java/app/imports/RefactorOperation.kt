/*
 * Declares an extraction: its kind, an offer at a code spot (or null), and a suspending plan
 * builder that works with an editor session.
 */
package app.imports

import com.altatix.refactor.operation.CodeSpot
import com.altatix.refactor.operation.Offer
import com.altatix.refactor.operation.OperationKind

/** An extraction at a selection: what it offers, and its plan. */
interface RefactorOperation {
    val kind: OperationKind

    fun createOffer(g: SourceContext, spot: CodeSpot): Offer?

    suspend fun buildPlan(g: SourceContext, spot: CodeSpot, editor: EditorSession): ExtractResult
}
