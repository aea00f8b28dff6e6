/*
 * Offers and plans the extraction of a selection into a new method. createOffer and buildPlan both
 * resolve the selection through findRegion, which prefers one exact expression and otherwise
 * widens the selection to whole statements of one statement list. buildPlan then scans the region
 * for escapes, rejecting returns that are not at the tail, loop exits, yields, and object use
 * outside a class. It then runs RegionFlow over the scope's name uses to derive inputs and
 * outputs, and packs everything into an ExtractPlan. SourceContext is passed to each helper rather
 * than stored.
 */
package app.imports

import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.OuterName
import com.altatix.refactor.code.UseRole
import com.altatix.refactor.extract.ExtractedInput
import com.altatix.refactor.extract.Region
import com.altatix.refactor.flow.NameUse
import com.altatix.refactor.flow.RegionFlow
import com.altatix.refactor.operation.CodeSpot
import com.altatix.refactor.operation.Offer
import com.altatix.refactor.operation.OperationKind

class ExtractMethodOperation : RefactorOperation {
    override val kind = OperationKind.EXTRACT_FUNCTION
    /**
     * Returns null for a bare caret or an unusable selection, so nothing is offered; the label
     * quotes the expression summary when there is one, else counts statements, e.g. three
     * statements give "Extract 3 statements as a method".
     */
    override fun createOffer(g: SourceContext, spot: CodeSpot): Offer? {
        if (spot.caret) return null
        val region = findRegion(g, spot) ?: return null
        val summary = region.expression?.let { ExtractCandidates.summarize(g.text(it)) }
        val label = if (summary != null) "Extract `$summary` as a method"
        else "Extract ${region.statements.size} ${if (region.statements.size == 1) "statement" else "statements"} as a method"
        return Offer(kind, label)
    }

    /**
     * Every rejection is a RefactorException with code 422 and a message naming the line of the
     * first offending node.
     */
    override suspend fun buildPlan(g: SourceContext, spot: CodeSpot, editor: EditorSession): ExtractResult {
        if (spot.caret) {
            throw RefactorException(422, "Select the code to extract: whole statements, or one expression.")
        }
        val region = findRegion(g, spot)
            ?: throw RefactorException(422, "Select whole statements in one block, or one expression.")
        val analyzer = g.language

        // findRegion sets either the statement list or the expression, so the ancestor walks start
        // from whichever one exists.
        val statements = region.list ?: region.expression!!
        // Without an enclosing scope node the whole tree root is the scope for name analysis.
        val scope = g.ancestors(statements).firstOrNull(analyzer::isScope) ?: g.tree.root
        val declaringFunction = g.ancestors(statements).firstOrNull(analyzer::isHost)

        // Escapes come back sorted by start offset, so each firstOrNull check below reports the
        // earliest offending line.
        val escapes = findEscapes(region, g)
        val trailing = region.statements.lastOrNull()
            ?.let { analyzer.escapeOf(it, g.tree) == Escape.RETURN || hasReturnBoundary(it, g) } ?: false

        // A trailing return is returned instead of emitted; any other is rejected.
        escapes.firstOrNull { (escape, node) ->
            escape == Escape.RETURN && (!trailing || node !== findReturnNode(region.statements.last(), g))
        }?.let { (_, node) ->
            throw RefactorException(
                422,
                "Line ${g.lineNumber(g.startOf(node))} returns from the function partway through the selection; a new function cannot return for it."
            )
        }

        // findEscapes keeps break and continue only when no loop or scope inside the region
        // encloses them, so any found here targets a loop outside the selection.
        escapes.firstOrNull { it.first == Escape.BREAK || it.first == Escape.CONTINUE }?.let { (_, node) ->
            throw RefactorException(
                422,
                "Line ${g.lineNumber(g.startOf(node))} leaves a loop outside the selection; select the whole loop."
            )
        }

        escapes.firstOrNull { it.first == Escape.YIELD }?.let { (_, node) ->
            throw RefactorException(
                422,
                "Line ${g.lineNumber(g.startOf(node))} yields from a generator; that cannot move to another function."
            )
        }

        // SELF is recorded even inside nested functions, so any use of the object anywhere in the
        // region counts.
        val usesObject = escapes.any { it.first == Escape.SELF }
        // False when there is no declaring function, so top-level code using the object is
        // rejected.
        val inClass = declaringFunction?.let { isInClassBody(it, g) } ?: false
        if (usesObject && !inClass)
            throw RefactorException(
                422,
                "The selection uses the object it runs on, outside a class: there is no type to put a method in."
            )

        // Uses of the scope's outer names are filtered out before flow analysis;
        // collectParameterNames handles them separately.
        val outerNames = analyzer.getOuterNames(scope, g.tree)
        val outerNameSet = outerNames.mapTo(HashSet()) { it.name }
        val uses = NameUseCollector.collect(scope, g.tree, analyzer)
            .filter { it.name !in outerNameSet }
        // The nearest loop between the statement list and the scope; its start-until-end range is
        // handed to RegionFlow, or null when there is no such loop or the region is an expression.
        val sourceLoop = region.list?.let { block ->
            g.ancestors(block)
                .takeWhile { isDifferentNode(scope, it) }
                .firstOrNull { analyzer.isLoop(it) }
        }
        // Like trailing, this drops the outputs and takes the return type from the declaring
        // function instead.
        val uniqueTail = region.list != null && analyzer.isSameBlock(region.statements.last(), region.list!!)
        // Names collected from an expression region are added to the ignored names for RegionFlow;
        // statement regions add none.
        val candidateReserved: Set<String> = when {
            region.expression != null -> ExtractCandidates.collectNames(region.expression!!, g).keys
            else -> emptySet()
        }
        val flow = RegionFlow.analyze(
            uses, region.start, region.end, sourceLoop?.let { g.startOf(it) until g.endOf(it) },
            analyzer.getIgnoredNames(scope, g.tree) + candidateReserved, analyzer::isStatementList
        )
        val names = NameSuggester(g, editor, spot.buffers)
        // Only declaring uses can supply a name through resolveInputName.
        val binding = uses.filter { it.role == UseRole.DECLARE }
        // Inputs look for their declaration before the region.
        val inputs = flow.inputs.map { variable ->
            ExtractedInput(variable, resolveInputName(binding, names, region, variable, true))
        }
        val returned = if (trailing || uniqueTail) emptyList() else flow.outputs
        // A variable declared inside the region takes its name from that inner declaration; one
        // declared earlier looks before the region.
        val outputNames = returned.map { variable ->
            resolveInputName(binding, names, region, variable, variable !in flow.declared)
        }
        val result = flow.copy(outputs = returned)

        // With a trailing return, the declaring function's return type text is used with any
        // leading colon stripped, e.g. ": Int" gives "Int". A statement region with outputs joins
        // their names, and an expression region gets null.
        val returnedOutputs: String? = when {
            trailing || uniqueTail -> declaringFunction?.let { analyzer.getReturnType(it) }?.let(g::text)
                ?.removePrefix(":")?.trim()

            // Outputs are joined only when every one of them got a name.
            !uniqueTail && region.expression == null ->
                if (returned.isEmpty()) null
                else outputNames.takeIf { all -> all.all { it != null } }
                    ?.let { analyzer.joinTypes(it.filterNotNull()) }

            else -> null
        }
        val text = editor.editBuilder().readText(g.path)
        // AWAIT is recorded only outside nested scopes, so awaits inside inner functions do not
        // count.
        val awaits = escapes.any { it.first == Escape.AWAIT }
        val suspend = declaringFunction != null && analyzer.isAsync(declaringFunction, g.tree)
        val methodName = findFunctionName(region, g)
        val parameterNames = collectParameterNames(region, outerNames, g)
        return ExtractPlan(
            g = g, editor = text, region = region,
            declaringFunction = declaringFunction,
            inClass = inClass,
            flow = result, inputs = inputs,
            returnedOutputs = returnedOutputs, trailing = trailing,
            uniqueTail = uniqueTail,
            awaits = awaits,
            suspend = suspend,
            methodName = methodName,
            parameterNames = parameterNames,
        )
    }

    /**
     * Orders escape pairs by the start offset of their node.
     */
    private class EscapeStartComparator(private val g: SourceContext) : Comparator<Pair<Escape, SyntaxNode>> {
        override fun compare(a: Pair<Escape, SyntaxNode>, b: Pair<Escape, SyntaxNode>): Int =
            compareValues(g.startOf(a.second), g.startOf(b.second))
    }

    /**
     * Picks outer names whose declaring statement reaches outside the region and groups the ones
     * the region writes by keyword. Groups follow the order of first write, e.g. writes to x then
     * y, both under one keyword, give one line listing [x, y]. Lines for which outerNameLine
     * returns null are dropped.
     */
    private fun collectParameterNames(
        region: Region,
        outerNames: List<OuterName>,
        g: SourceContext,
    ): List<String> {
        if (outerNames.isEmpty()) return emptyList()
        val byName = outerNames.filter { region.start > g.startOf(it.statement) || g.endOf(it.statement) > region.end }.associateBy { it.name }
        val roots = region.expression?.let { listOf(it) } ?: region.statements
        val names = linkedMapOf<String, LinkedHashSet<String>>()
        // Uses are sorted by start so the group order and name order follow the source.
        for (root in roots.flatMap { NameUseCollector.collect(it, g.tree, g.language) }.sortedBy { it.start }) {
            val outer = byName[root.name] ?: continue
            (if (root.role.writes) outer else null)?.let { names.getOrPut(it.keyword) { linkedSetOf() }.add(root.name) } ?: continue
        }
        return names.mapNotNull { (keyword, roles) -> g.language.outerNameLine(keyword, roles.toList()) }
    }

    /**
     * The selection's end is exclusive: offsets 10 through 19 give start 10 and end 20.
     */
    internal fun findRegion(g: SourceContext, spot: CodeSpot): Region? {
        val selection = g.rangeOf(spot.start, spot.end)
        if (selection.isEmpty()) return null
        val start = selection.first
        val end = selection.last + 1
        val analyzer = g.language
        // Only a candidate whose span matches the selection exactly counts as a direct expression.
        val direct = ExtractCandidates.findCandidates(g, spot)
            .firstOrNull { g.startOf(it) == start && g.endOf(it) == end }
        // The candidate becomes an expression region only when its parent is neither a statement
        // list nor a node of the same span; otherwise the statement path below is taken.
        if (direct != null && direct.parent?.takeIf { analyzer.isStatementList(it) || g.startOf(it) == start && g.endOf(it) == end } == null) {
            return Region(start, end, expression = direct)
        }
        val list = g.ancestors(g.spanOf(start, end))
            .firstOrNull { analyzer.isStatementList(it) && g.startOf(it) <= start && end <= g.endOf(it) }
            ?: return null
        // Any child overlapping the selection even partly is included, so a selection starting
        // mid-statement widens to that statement's start.
        val statements = list.children.filter { g.startOf(it) < end && start < g.endOf(it) }
        if (statements.isEmpty()) return null
        return Region(g.startOf(statements.first()), g.endOf(statements.last()), statements, list)
    }

    /**
     * Runs an iterative depth-first walk that carries two flags: whether the node sits inside a
     * nested scope and whether it sits inside a nested loop.
     */
    private fun findEscapes(region: Region, g: SourceContext): List<Pair<Escape, SyntaxNode>> {
        val analyzer = g.language
        val found = mutableListOf<Pair<Escape, SyntaxNode>>()
        for (root in region.expression?.let { listOf(it) } ?: region.statements) {
            val stack = ArrayDeque<Triple<SyntaxNode, Boolean, Boolean>>()
            stack.addLast(Triple(root, false, false))
            while (stack.isNotEmpty()) {
                val (node, withinFunction, withinLoop) = stack.removeLast()
                val escape = analyzer.escapeOf(node, g.tree)
                when (escape) {
                    Escape.SELF -> found.add(Escape.SELF to node)
                    Escape.RETURN, Escape.YIELD, Escape.AWAIT ->
                        if (!withinFunction) found.add(escape to node)

                    Escape.BREAK, Escape.CONTINUE ->
                        if (!withinFunction && !withinLoop) found.add(escape to node)

                    null -> {}
                }
                // The flags are updated after the node's own check, so a scope or loop node is
                // judged by its outer context and only its descendants inherit the flag.
                val functionScope = withinFunction || analyzer.isScope(node)
                val loopScope = withinLoop || analyzer.isLoop(node)
                // Pushed in reverse so the first child is visited first.
                node.children.asReversed().forEach { stack.addLast(Triple(it, functionScope, loopScope)) }
            }
        }
        return found.sortedWith(EscapeStartComparator(g))
    }

    // The statement is a return itself or wraps exactly one.
    private fun hasReturnBoundary(statement: SyntaxNode, g: SourceContext): Boolean = findReturnNode(statement, g) != null

    /**
     * Looks only one level down: the statement itself or its single child, so a return nested
     * deeper is not found.
     */
    private fun findReturnNode(statement: SyntaxNode, g: SourceContext): SyntaxNode? {
        if (g.language.escapeOf(statement, g.tree) == Escape.RETURN) return statement
        val child = statement.children.singleOrNull() ?: return null
        return child.takeIf { g.language.escapeOf(it, g.tree) == Escape.RETURN }
    }

    /** Decorators, exports and modifiers sit between the method and the class that owns it. */
    private fun isInClassBody(function: SyntaxNode, g: SourceContext): Boolean {
        // Skips the walk's first element, then passes over wrapper nodes whose type starts with
        // "decorated" or is "export_statement" or "modifiers"; the first other ancestor must be a
        // type body.
        val parent = g.ancestors(function).drop(1)
            .firstOrNull {
                !it.type.startsWith("decorated") && it.type != "export_statement" && it.type != "modifiers"
            }
            ?: return false
        return g.language.isTypeBody(parent)
    }

    /**
     * Scans breadth-first from each root, so the shallowest call in the first root wins. The
     * callee text keeps what follows the last dot and then the last colon, e.g. "a.b:c" gives "c",
     * and the name is accepted only if it is all letters, digits or underscores. A call with no
     * callee is passed over together with its children.
     */
    private fun findFunctionName(region: Region, g: SourceContext): String? {
        for (root in region.expression?.let { listOf(it) } ?: region.statements) {
            val queue = ArrayDeque<SyntaxNode>()
            queue.addLast(root)
            while (queue.isNotEmpty()) {
                val node = queue.removeFirst()
                if (g.language.isCall(node)) {
                    val declaration = g.language.getCallee(node) ?: continue
                    val name = g.text(declaration).substringAfterLast('.').substringAfterLast(':')
                    if (name.isNotEmpty() && name.all { ch -> ch.isLetterOrDigit() || ch == '_' }) return name
                }
                node.children.forEach { queue.addLast(it) }
            }
        }
        return null
    }

    // Prefers the last matching declaration on the requested side of the region, else the first one anywhere.
    private suspend fun resolveInputName(
        bindingEvents: List<NameUse>,
        names: NameSuggester,
        region: Region,
        variable: String,
        before: Boolean,
    ): String? {
        // With before true, only declarations starting before the region match; otherwise only
        // declarations lying wholly inside it.
        val inRegion = bindingEvents.filter { event ->
            event.name == variable && (if (before) event.start < region.start else event.start >= region.start && event.end <= region.end)
        }
        val binding = inRegion.lastOrNull() ?: bindingEvents.firstOrNull { it.name == variable }
        return names.suggest(binding)
    }

    /** Stops the ancestor walk at the enclosing scope. */
    private fun isDifferentNode(scope: SyntaxNode, node: SyntaxNode): Boolean = node !== scope
}
