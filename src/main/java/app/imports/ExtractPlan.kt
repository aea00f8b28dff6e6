package app.imports

import com.altatix.refactor.extract.ExtractedInput
import com.altatix.refactor.extract.Region
import com.altatix.refactor.flow.RegionFlow
import com.altatix.refactor.form.FormField
import com.altatix.refactor.operation.OperationKind
import com.altatix.refactor.operation.Outcome
import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.plan.TextRange

/** The plan of an Extract Method: its form, and the new function and call it writes. */
internal class ExtractPlan(
    private val g: SourceContext,
    private val editor: BaseText,
    private val region: Region,
    private val declaringFunction: SyntaxNode?,
    private val inClass: Boolean,
    private val flow: RegionFlow,
    private val inputs: List<ExtractedInput>,
    private val returnedOutputs: String?,
    private val trailing: Boolean,
    private val uniqueTail: Boolean,
    private val awaits: Boolean,
    private val suspend: Boolean,
    private val methodName: String?,
    private val parameterNames: List<String>,
) : ExtractResult {
    override val kind = OperationKind.EXTRACT_FUNCTION
    override val subject: String get() = TODO("extract method")
    override val range: TextRange get() = editor.lines.range(region.start, region.end)

    override fun fields(): List<FormField> = TODO("extract method")

    override suspend fun apply(input: FieldValues): Outcome = TODO("extract method")
}
