/*
 * Builds the Extract Method result from a region that has already been analysed: its nodes, its
 * data flow, the inputs that become parameters, and flags for trailing returns and awaits. The
 * form offers a single name field. apply reads the name back and checks it with the analyzer. It
 * then works out the text that replaces the region, the new function's body and return type, and
 * where the function goes. Both edits go into one contribution: the function as a declaration
 * line, and the region swapped for the call. Every refusal returns the same form fields, so the
 * user can correct the name.
 */
package app.imports

import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.extract.ExtractedInput
import com.altatix.refactor.extract.Region
import com.altatix.refactor.flow.RegionFlow
import com.altatix.refactor.form.FormField
import com.altatix.refactor.operation.OperationKind
import com.altatix.refactor.operation.Outcome
import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.Origin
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
    /**
     * An expression region shows its summarized text in backticks. A statement region shows a
     * count, such as "1 statement" or "3 statements".
     */
    override val subject: String
        get() = region.expression?.let { "`" + ExtractCandidates.summarize(g.text(it)) + "`" }
            ?: "${region.statements.size} ${if (region.statements.size == 1) "statement" else "statements"}"
    override val range: TextRange get() = editor.lines.range(region.start, region.end)

    private val analyzer get() = g.analyzer

    override fun fields(): List<FormField> = fields(methodName ?: FALLBACK)

    /**
     * The options are the proposed name and the fallback with duplicates removed, so a proposal
     * equal to extracted appears only once.
     */
    private fun fields(name: String): List<FormField> =
        listOf(FormField.Name("name", "Name", name, listOfNotNull(methodName, FALLBACK).distinct()))

    override suspend fun apply(input: FieldValues): Outcome {
        val proposed = methodName ?: FALLBACK
        // An empty or blank name falls back to the proposed one.
        val name = input.text("name", proposed).trim().ifEmpty { proposed }
        val title = "Extract method $name"
        val fields = fields(name)
        fun refusal(why: String) = Outcome(title, emptyList(), refusal = why, fields = fields)
        analyzer.extractRefusal(name)?.let { return refusal(it) }

        val text = g.text
        val unit = IndentUtils.detectIndentUnit(text)
        val expression = region.expression
        val outputs = flow.outputs
        // An expression can hand back only its value. Any output the expression writes that is
        // read afterwards therefore blocks the extraction.
        if (expression != null && outputs.isNotEmpty()) {
            return refusal("${outputs.joinToString(", ") { "`$it`" }} changes inside the expression and is read after it; a function cannot hand that back.")
        }
        // The object the method runs on (Python's `self`) comes with the method, not as an argument.
        val receivers = if (inClass) selfNames() else emptySet()
        val parameters = inputs.filter { it.name !in receivers }
        // The new function is async when the region awaits, or when the caller is suspend and the
        // language writes no await at calls.
        val async = awaits || (suspend && !marksAwait())
        val call = analyzer.renderCall(name, parameters.map { it.name }, inClass, awaits)

        // What replaces the region: the call as its value, its return, or its outputs assigned.
        val lastReturn = region.statements.lastOrNull()?.takeIf { trailing }?.let(::returnOf)
        // A trailing return whose children are all comments is valueless. Such a return is written
        // again after the call, with its own indentation.
        val valueless = lastReturn != null && lastReturn.children.none { !it.isComment() }
        // The branch order matters. An expression or unique tail becomes the bare call. A trailing
        // return returns the call's value. Otherwise the outputs are assigned: declared if the
        // region declared any of them, and changeable if any is rewritten. A null from a renderer
        // falls through to the refusal.
        val replacement = when {
            expression != null || uniqueTail -> call
            // A return without a value stays after the call.
            valueless -> call + analyzer.statementTerminator + "\n" + g.indentOf(lastReturn!!) + g.text(lastReturn)
            trailing -> analyzer.renderReturn(listOf(call))
            outputs.isNotEmpty() -> analyzer.renderAssignment(outputs, call, outputs.any { it in flow.declared }, outputs.any { it in flow.rewritten })
            else -> call + analyzer.statementTerminator
        } ?: return refusal("${analyzer.title} cannot hand back ${outputs.joinToString(", ") { "`$it`" }} from one call.")

        // The body, re-indented one unit in from the new function's own indentation.
        val oldIndent = IndentUtils.lineIndent(text, region.start)
        // The body starts with parameterNames, each prefixed with one indent unit, followed by any
        // parameter copies and then the region's text.
        val body = parameterNames.map { unit + it }.toMutableList()
        // Where parameters can't be assigned, a parameter the region assigns gets a changeable copy.
        if (analyzer.language in FIXED_PARAMETERS) {
            // Writes are collected from every root of the region. Only inputs that are written get
            // a changeable copy under the same name.
            val written = roots().flatMap { NameUseCollector.collect(it, g.tree, analyzer) }.filter { it.role.writes }.map { it.name }
            parameters.filter { it.name in written }.forEach { body += unit + analyzer.declareVariable(it.name, it.name, true) }
        }
        var value: String? = null
        if (expression != null) {
            // The expression keeps its own line breaks and is re-indented from its original line
            // indent to one unit. The leading unit is then dropped, so the text can follow the
            // signature directly.
            value = IndentUtils.prefixLines(g.text(expression), oldIndent, unit).joinToString("\n").removePrefix(unit)
        } else {
            body += IndentUtils.prefixLines(text.substring(region.start, region.end), oldIndent, unit)
            // Outputs need an explicit return only when neither a trailing return nor a unique
            // tail already hands the value back.
            if (!trailing && !uniqueTail && outputs.isNotEmpty()) {
                body += unit + (analyzer.renderReturn(outputs)
                    ?: return refusal("${analyzer.title} cannot return ${outputs.joinToString(", ") { "`$it`" }} together."))
            }
        }
        // Once the body has lines, the value cannot stay as an expression body, so it becomes a
        // final return statement and value is cleared.
        if (value != null && body.isNotEmpty()) {
            body += unit + (analyzer.renderReturn(listOf(value)) ?: return refusal("${analyzer.title} cannot return the value."))
            value = null
        }
        // The return type is taken from the returned outputs if known, otherwise from the type the
        // expression's place declares, otherwise from deducedType when a value is returned.
        val returns = returnedOutputs ?: expression?.let(::contextType)
        val spec = FunctionSpec(
            name = name,
            parameters = parameters.map { ParameterSpec(it.name, it.type) },
            returns = returns ?: if (expression != null || outputs.isNotEmpty() && !trailing) deducedType() else null,
            body = body,
            expression = value,
            method = inClass,
            static = declaringFunction?.let { analyzer.isMutating(it, g.tree) } ?: false,
            async = async,
        )

        val (at, function) = placement(analyzer.renderFunction(spec, unit))
        val contribution = ContributionBuilder(
            origin = Origin.Syntax(analyzer.title),
            group = ChangeGroup("extract", GroupKind.CODE, title),
        )
        contribution.addLine(g.path, editor, at, function, ChangeKind.DECLARATION)
        contribution.addSpan(g.path, editor, region.start, region.end, replacement)
        return Outcome(title, listOf(contribution.toContribution()), warnings = warnings(parameters, returns, expression != null), fields = fields)
    }

    /**
     * Where the new function goes and its text: after the member that holds the region, with its
     * indentation and a blank line; before it where the language needs a function declared before
     * its call (C++, whose deduced `auto` must be seen first) or the code runs at the top of the file.
     */
    private fun placement(lines: List<String>): Pair<Int, String> {
        val text = g.text
        val around = g.ancestors(region.expression ?: region.statements.first())
        // Without a declaring function, the host is the outermost ancestor that still has a
        // parent, which is the top-level member that holds the region.
        val host = declaringFunction ?: around.last { it.parent != null }
        val indent = g.indentOf(host)
        val rendered = lines.joinToString("\n") { if (it.isBlank()) "" else indent + it }
        // The enclosing scope is looked for above the region only: its first statement may be a function.
        val before = declaringFunction == null && around.drop(1).none(analyzer::isScope) || analyzer.language == "cpp"
        if (!before) return g.endOf(host) to "\n\n" + rendered
        // Starts at the outermost node that ends with the host, so a template or decorator stays on it.
        val outer = g.ancestors(host).takeWhile { it.parent != null && g.endOf(it) == g.endOf(host) }.last()
        val at = IndentUtils.lineStart(text, g.startOf(outer))
        // A newline is added only when the line above the insertion point has text, so the
        // function never runs into that line. At offset 0 no gap is written.
        val gap = if (at > 0 && text.substring(IndentUtils.lineStart(text, at - 1), at).isNotBlank()) "\n" else ""
        return at to gap + rendered + "\n\n"
    }

    /** The names the region reaches the object by where they are identifiers (Python's `self`). */
    private fun selfNames(): Set<String> = roots()
        .flatMap { it.walk().filter { node -> analyzer.escapeOf(node, g.tree) == Escape.SELF }.toList() }
        .mapTo(HashSet()) { g.text(it) }

    private fun roots() = region.expression?.let { listOf(it) } ?: region.statements

    /** A language that writes no await at a call (Kotlin's suspend) marks the new function whenever its caller is marked. */
    private fun marksAwait() = analyzer.renderCall("f", emptyList(), false, true) != analyzer.renderCall("f", emptyList(), false, false)

    /** The return statement [statement] is or wraps. */
    private fun returnOf(statement: SyntaxNode): SyntaxNode? =
        statement.takeIf { analyzer.escapeOf(it, g.tree) == Escape.RETURN }
            ?: statement.children.singleOrNull()?.takeIf { analyzer.escapeOf(it, g.tree) == Escape.RETURN }

    /** The type the expression's place gives it: the written type of the name it initializes, or the function's when it is returned. */
    private fun contextType(expression: SyntaxNode): String? {
        var node = expression
        // A list around the one value (Go's expression_list) is looked through.
        repeat(2) {
            val parent = node.parent ?: return null
            if (returnOf(parent) != null) {
                // A returned expression takes the declaring function's written return type, with
                // any leading colon removed, so ": Int" gives Int.
                return declaringFunction?.let { analyzer.getReturnType(it) }?.let(g::text)?.removePrefix(":")?.trim()
            }
            // A name node other than the expression itself, such as the variable the expression
            // initializes, supplies its declared type.
            analyzer.getNameNode(parent)?.takeIf { it !== node }?.let { analyzer.declaredTypeOf(it, g.tree) }?.let { return it }
            if (parent.children.size != 1) return null
            node = parent
        }
        return null
    }

    /** The return type to write when none is known: C++ deduces `auto`; elsewhere none is written. */
    private fun deducedType(): String? = if (analyzer.language == "cpp") "auto" else null

    /** Names whose type the new function needs but no declaration writes. */
    private fun warnings(parameters: List<ExtractedInput>, returns: String?, expression: Boolean): List<String> {
        if (!analyzer.typed) return emptyList()
        val untyped = parameters.filter { it.type == null }.map { it.name }.toMutableList()
        // TypeScript infers a return type, and so does a Kotlin expression body.
        val inferred = analyzer.language == "typescript" || analyzer.language == "cpp" ||
            expression && analyzer.language == "kotlin"
        // A missing return type is reported only when something is returned: an expression's
        // value, or outputs without a trailing return.
        if (returns == null && !inferred && (expression || flow.outputs.isNotEmpty() && !trailing)) {
            // With no outputs, the value is named with the phrase "the returned value". The
            // message below leaves entries that contain spaces unquoted.
            untyped += flow.outputs.ifEmpty { listOf("the returned value") }
        }
        if (untyped.isEmpty()) return emptyList()
        return listOf("No type is written for ${untyped.distinct().joinToString(", ") { if (it.contains(' ')) it else "`$it`" }}: check the new function's signature.")
    }

    private companion object {
        const val FALLBACK = "extracted"
        /**
         * Languages whose parameters cannot be assigned. A parameter the region writes gets a
         * changeable copy at the start of the body.
         */
        val FIXED_PARAMETERS = setOf("kotlin", "swift", "rust")
    }
}
