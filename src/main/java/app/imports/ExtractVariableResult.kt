/*
 * Plans Extract Variable over one or more candidate expressions, with the first as the default.
 * The form offers a name, a candidate choice when there are several, a replace-all toggle when the
 * chosen expression repeats, and a changeable toggle where the language allows one. apply reads
 * these values back and finds the statement to declare before through Anchor. It inserts the
 * declaration above that statement, or in front of it on the same line, and replaces each target
 * with the name. Occurrence searches are cached per candidate. The outcome carries warnings where
 * moving the evaluation may change behaviour, plus facts about the edit.
 */
package app.imports

import com.altatix.refactor.extract.Anchor
import com.altatix.refactor.form.FormField
import com.altatix.refactor.form.FormItem
import com.altatix.refactor.form.FormOption
import com.altatix.refactor.operation.OperationKind
import com.altatix.refactor.operation.Outcome
import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.GroupKind
import com.altatix.refactor.plan.Origin
import com.altatix.refactor.plan.TextRange

/**
 * The occurrence cache is never cleared, so one instance assumes its expressions and tree stay the
 * same for as long as it is used.
 */
class ExtractVariableResult(
    private val session: SourceContext,
    private val expressions: List<SyntaxNode>,
    private val target: BaseText,
    private val settings: ProjectSettings = ProjectSettings.defaults(),
) : ExtractResult {

    override val kind = OperationKind.EXTRACT_VARIABLE

    /**
     * The subject always describes the first expression, whatever is chosen later.
     */
    override val subject: String
        get() = "`" + ExtractCandidates.summarize(session.text(expressions.first())) + "`"

    /**
     * Like the subject, the range always covers the first expression.
     */
    override val range: TextRange get() = rangeOf(expressions.first())

    /**
     * Keyed by the chosen index, so each candidate's matches are searched at most once per
     * operation.
     */
    private val occurrenceCache = HashMap<Int, List<SyntaxNode>>()

    /**
     * The initial form selects the first candidate and its first suggested name, with replace all
     * on and the variable not changeable.
     */
    override fun fields(): List<FormField> = fields(
        chosen = 0,
        name = NameSuggester.suggest(expressions.first(), session).first(),
        replaceAll = true,
        mutable = false,
    )

    private fun fields(chosen: Int, name: String, replaceAll: Boolean, mutable: Boolean):
            List<FormField> {
        val expression = expressions[chosen]
        val matching = occurrences(chosen)
        val out = mutableListOf<FormField>()
        // The suggestions follow the chosen expression, while the field's current value is the
        // name passed in.
        out += FormField.Name("name", "Name", name, NameSuggester.suggest(expression, session))
        // The expression choice appears only when there is more than one candidate.
        if (expressions.size > 1) {
            out += FormField.Choice(
                id = "expression",
                label = "Expression",
                value = chosen.toString(),
                options = expressions.mapIndexed { index, node ->
                    FormOption(
                        index.toString(),
                        ExtractCandidates.summarize(session.text(node), 60),
                        node.typeName().replace('_', ' '),
                        rangeOf(node),
                    )
                },
            )
        }
        // The replace-all toggle appears only when the chosen expression repeats, and its spans
        // mark every match.
        if (matching.size > 1) {
            out += FormField.Toggle(
                id = "all",
                label = "Replace all ${matching.size} occurrences",
                seed = replaceAll,
                hint = "Every place in this function written the same way reads the variable.",
                spans = matching.map { rangeOf(it) },
            )
        }
        // The label shows the text before " x" in a sample changeable declaration, so a language
        // that writes `var x = ...` shows "(var)".
        if (session.analyzer.allowsMutable) {
            out += FormField.Toggle(
                id = "mutable",
                label = "Declare as changeable (" +
                        session.analyzer.declareVariable("x", "", true).substringBefore(" x") +
                        ")",
                seed = mutable,
            )
        }
        return out
    }

    // Places in the nearest enclosing block (or the whole tree) written the same way as
    // the chosen expression. The chosen one always counts; others only if they use no names.
    private fun occurrences(chosen: Int): List<SyntaxNode> = occurrenceCache.getOrPut(chosen) {
        val expression = expressions[chosen]
        // The search is limited to the nearest ancestor that opens a block. Without one, it uses
        // session.tree().root.
        val scope = session.ancestors(expression).firstOrNull { session.analyzer.isStatementList(it) }
            ?: session.tree().root
        // Any match that uses a name is dropped, leaving only copies that use no names; the chosen
        // expression is always kept.
        val found = ExtractCandidates.findSameTextNodes(expression, scope, session)
            .filter { it == expression || ExtractCandidates.collectUsedNames(it, session).isEmpty() }
        // The result is never empty. It always holds at least the chosen expression.
        found.ifEmpty { listOf(expression) }
    }

    override suspend fun apply(input: FieldValues): Outcome {
        // A non-number falls back to 0 and an out-of-range index is clamped, so with three
        // expressions "7" selects index 2 and "-1" selects index 0.
        val chosen = input.text("expression", "0").toIntOrNull()?.coerceIn(expressions.indices) ?: 0
        val expression = expressions[chosen]
        val proposed = NameSuggester.suggest(expression, session).first()
        // A name that is empty or only whitespace falls back to the first suggestion for the
        // chosen expression.
        val name = input.text("name", proposed).trim().ifEmpty { proposed }
        // Replace all defaults to on and changeable to off. Any value other than exactly true or
        // false keeps the default.
        val replaceAll = input.flag("all", true)
        val mutable = input.flag("mutable", false)
        // The fields are rebuilt from the submitted values so that every returned outcome, a
        // refusal included, shows the user's current choices.
        val fields = fields(chosen, name, replaceAll, mutable)
        // With replace all off, only the chosen expression is replaced, even when it repeats
        // elsewhere.
        val targets = if (replaceAll) occurrences(chosen) else listOf(expression)
        val title = "Extract variable $name"

        // The language check runs before the anchor lookup, so a refused name is reported even
        // when there is also no block to declare in.
        settings.analyzerFor(session.fileKey())?.extractRefusal(name)?.let { why ->
            return Outcome(title, emptyList(), refusal = why, fields = fields)
        }

        // A null anchor means there is no statement to declare before. The refusal still returns
        // the current form fields.
        val anchor = Anchor.locate(targets, session)
            ?: return Outcome(title, emptyList(),
                refusal = "There is no block around `${ExtractCandidates.summarize(session.text(expression))}` " +
                        "to declare a variable in: it is a function's expression body.",
                fields = fields)
        val statement = anchor.statement

        val start = session.start(statement)
        // If the statement follows only two spaces of indentation, lineStart is two characters
        // before start and the check below is true.
        val lineStart = IndentUtils.lineStart(session.sourceText(), start)
        // True only when nothing but whitespace precedes the statement on its line.
        val statementOwnsTheLine =
            session.sourceText().substring(lineStart, start).isBlank()
        // The value is always the chosen expression's text, so with replace all every target reads
        // this one evaluation.
        val declaration = session.analyzer.declareVariable(name, session.text(expression), mutable)

        val contribution = ContributionBuilder(
            origin = Origin.Syntax(session.analyzer.title),
            group = ChangeGroup("extract", GroupKind.CODE, title),
        )
        if (statementOwnsTheLine) {
            // Inserting at the line start with the statement's own indentation puts the
            // declaration on a separate line directly above the statement.
            contribution.addLine(session.fileKey(), target, lineStart,
                session.indentOf(statement) + declaration + "\n", ChangeKind.DECLARATION)
        } else {
            // The statement shares its line with other code: put the declaration in front
            // of it on the same line.
            val terminator = session.analyzer.statementTerminator.ifEmpty { ";" }
            // Any terminator the declaration already ends with is removed, then exactly one is
            // added back followed by a space. A language with no terminator gets a semicolon.
            contribution.addLine(session.fileKey(), target, start,
                "${declaration.removeSuffix(terminator)}$terminator ", ChangeKind.DECLARATION)
        }
        for (node in targets) {
            // When parentheses are lifted, the whole span "(a + b)" becomes the name instead of
            // "(name)".
            val lifted = liftParenthesized(node)
            contribution.addSpan(session.fileKey(), target,
                session.start(lifted), session.end(lifted), name)
        }

        return Outcome(
            title = title,
            contributions = listOf(contribution.toContribution()),
            warnings = warnings(targets, anchor),
            fields = fields + facts(targets, statement),
        )
    }

    /**
     * The facts give the declaring line, taken from the statement's start offset, and the number
     * of replaced places, such as "1 place" or "3 places".
     */
    private fun facts(chosen: List<SyntaxNode>, statement: SyntaxNode) = FormField.Facts(
        id = "facts",
        items = listOf(
            FormItem("declared", "before line ${session.lineNumber(session.start(statement))}"),
            FormItem("replaces",
                "${chosen.size} ${if (chosen.size == 1) "place" else "places"}"),
        ),
    )

    // Notes on ways the extraction can change what the code does.
    private fun warnings(chosen: List<SyntaxNode>, anchor: Anchor): List<String> {
        val warnings = mutableListOf<String>()
        val statement = anchor.statement
        // Messages quote only the first target. In the loop check, a target counts unless some
        // ancestor between it and the statement runs once, like a for-in's iterable.
        val first = chosen.first()

        // Declaring the variable in front of a loop statement makes the expression run once
        // instead of on every turn, unless it sits in a part that runs only once.
        if (session.analyzer.hasLoopAround(statement) && chosen.any { node ->
                session.ancestors(node)
                    .takeWhile { it != statement }
                    .none { session.analyzer.runsOnce(it) }
            }
        ) {
            warnings += "The loop works `" + ExtractCandidates.summarize(session.text(first)) +
                    "` out on every turn; the variable keeps the value from before the loop."
        }

        // Calls are counted over the whole first target, nested calls included. Only whether the
        // count is nonzero matters here.
        val calls = countCalls(first)
        // This warning applies only when the expression contains a call and more than one place is
        // replaced.
        if (calls > 0 && chosen.size > 1) {
            warnings += "The call in it ran at ${chosen.size} places; it now runs once."
        }

        // A name the expression reads that is written between the statement and the last
        // replaced place leaves the variable holding the earlier value.
        val touched = NameUseCollector.collect(first, session.tree(), session.analyzer)
            .map { it.name }.toSet()
        // This is the start of the last replaced place. Writes count only from the statement start
        // up to this point, and writes inside a replaced place itself are excluded.
        val before = chosen.maxOf { session.start(it) }
        // Writes are gathered across the anchor's whole list. They are kept only for names the
        // expression reads, when they start between the statement start and the last target's
        // start, and when they lie outside every target. With the statement at 80 and targets at
        // 100 and 140, a write at 120 counts and one at 150 does not.
        val writes = NameUseCollector.collect(anchor.list, session.tree(), session.analyzer)
            .filter { use ->
                use.role.writes && use.name in touched &&
                        use.start >= session.start(statement) && use.start < before &&
                        chosen.none { node ->
                            use.start >= session.start(node) && use.end <= session.end(node)
                        }
            }
            .map { it.name }
            .distinct()
        if (writes.isNotEmpty()) {
            warnings += writes.joinToString(", ") { "`$it`" } +
                    " changes before a place it replaces; the variable keeps the value from before."
        }
        return warnings
    }

    // The parentheses that pin an expression's precedence are dropped when it moves to a
    // named position. The name stands alone, so they are redundant.
    private fun liftParenthesized(node: SyntaxNode): SyntaxNode {
        // A node with no parent, or whose parent is the root, is returned unchanged.
        val parent = node.parent() ?: return node
        val grandparent = parent.parent() ?: return node
        // A parent is lifted only if it is parenthesized (a one-element tuple in Swift), has a single
        // child, and sits where the scope allows lifting. A node with no grandparent is never lifted.
        return if ((parent.typeName() == "parenthesized_expression" || session.analyzer.language == "swift" && parent.typeName() == "tuple_expression") &&
            parent.children().size == 1 &&
            session.analyzer.canLift(grandparent)
        ) parent else node
    }

    private fun countCalls(root: SyntaxNode): Int {
        var count = 0
        // An explicit work stack visits every descendant, the root included, without recursion.
        ArrayDeque(listOf(root)).let { work ->
            while (work.isNotEmpty()) {
                // Taking from the end gives a depth-first walk. The order does not change the
                // count.
                val node = work.removeLast()
                if (session.analyzer.isCall(node)) count += 1
                for (child in node.children()) work += child
            }
        }
        return count
    }

    private fun rangeOf(node: SyntaxNode) = session.pieces.range(session.start(node), session.end(node))
}
