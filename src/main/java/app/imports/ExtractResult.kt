/*
 * Both extract operations implement this interface. fields builds the initial form, and apply
 * turns the submitted values into an outcome, which may be a refusal.
 */
package app.imports

import com.altatix.refactor.form.FormField
import com.altatix.refactor.operation.OperationKind
import com.altatix.refactor.operation.Outcome
import com.altatix.refactor.plan.TextRange

/** A planned extraction: its form, and the outcome of applying the user's choices. */
interface ExtractResult {
    val kind: OperationKind
    val subject: String
    val range: TextRange

    fun fields(): List<FormField>

    suspend fun apply(input: FieldValues): Outcome
}
