/*
 * Maps the nodes of a Python syntax tree onto the refactoring engine's generic model, and renders
 * Python source text for the functions, calls and assignments the engine generates. The Kinds
 * table given to SyntaxRules names the node types that act as scopes, statement lists, loops,
 * calls and expressions, and the overrides answer questions about single nodes. roleOf sorts
 * identifiers into reads, declarations and non-uses, and escapeOf and getConflictNames build on
 * it. initializerOf uses getOuterNames to withhold an initializer when a function rebinds the name
 * as global or nonlocal. The render methods return plain strings with an empty statement
 * terminator.
 */
package app.imports

import com.altatix.refactor.code.ArgumentNode
import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.ImportUse
import com.altatix.refactor.code.Kinds
import com.altatix.refactor.code.OuterName
import com.altatix.refactor.code.ParameterNode
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.code.UseRole

/**
 * typeBodies is empty because a Python class body is an ordinary block; isTypeBody finds class
 * bodies by looking at the parent instead.
 */
class PythonLanguage : SyntaxRules(
    Kinds(
        statementLists = setOf("block", "module"),
        scopes = setOf("function_definition", "lambda"),
        hosts = setOf("function_definition"),
        typeBodies = emptySet(),
        loops = setOf("for_statement", "while_statement"),
        calls = setOf("call"),
        identifiers = setOf("identifier"),
        atomic = setOf(
            "call", "attribute", "subscript", "binary_operator", "boolean_operator",
            "comparison_operator", "not_operator", "unary_operator", "string",
            "concatenated_string", "integer", "float", "true", "false", "none", "list",
            "dictionary", "set", "tuple", "list_comprehension", "dictionary_comprehension",
            "set_comprehension", "generator_expression", "conditional_expression", "lambda", "await",
        ),
        notExpressions = setOf("assignment", "augmented_assignment", "expression_statement"),
        expressions = setOf(
            "call", "attribute", "subscript", "string", "integer", "float", "true", "false", "none",
            "list", "dictionary", "set", "tuple", "parenthesized_expression", "list_comprehension",
            "dictionary_comprehension", "set_comprehension",
        ),
        declarations = setOf("function_definition", "class_definition", "assignment"),
        wrappers = setOf("decorated_definition"),
        functions = setOf("function_definition"),
    ),
) {
    override val language = "python"
    override val title = "Python"
    override val extensions = setOf("py", "pyi")
    override val dynamic = true
    override val typed = false
    /**
     * declareVariable and renderAssignment ignore their mutable argument, so every generated
     * binding is the same plain assignment.
     */
    override val allowsMutable = false

    /**
     * getParameters uses these names to drop a method's receiver; escapeOf checks the same two
     * literals directly.
     */
    private val selfNames = setOf("self", "cls")
    private val comprehensionKinds =
        setOf("list_comprehension", "set_comprehension", "dictionary_comprehension", "generator_expression")

    /**
     * Module level and function bodies are blocks too, and they return false here because their
     * parent is not a class_definition.
     */
    override fun isTypeBody(node: SyntaxNode): Boolean =
        node.type == "block" && node.parent?.type == "class_definition"

    /**
     * Extra nodes are filtered out first. For f(a, key=b) this gives (a, a, null) and (key=b, b,
     * "key"), so a positional argument serves as both the node and its value.
     */
    override fun collectArguments(node: SyntaxNode, source: SourceFile): List<ArgumentNode> =
        getArgumentsNode(node)?.children.orEmpty().filter { !it.isExtra }.map { child ->
            if (child.type == "keyword_argument") {
                ArgumentNode(
                    node = child,
                    value = child.childByField("value") ?: child,
                    keyword = child.childByField("name")?.let { source.textOf(it) },
                )
            } else {
                ArgumentNode(child, child, null)
            }
        }

    /**
     * Returns null for identifiers that are not variable uses: attribute member names,
     * keyword-argument names, global/nonlocal lists, import names and the `_` wildcard. In
     * `obj.x`, obj (field "object") is READ and x is null.
     */
    override fun roleOf(node: SyntaxNode, source: SourceFile): UseRole? {
        if (node.type != "identifier") return null
        val parent = node.parent ?: return UseRole.READ
        val field = node.fieldName
        return when (parent.type) {
            "attribute" -> if (field != "attribute") UseRole.READ else null
            "keyword_argument" -> if (field != "name") UseRole.READ else null
            "function_definition", "class_definition" -> if (field == "name") UseRole.DECLARE else UseRole.READ
            "parameters", "lambda_parameters", "list_splat_pattern", "dictionary_splat_pattern",
            "as_pattern_target" -> UseRole.DECLARE
            "global_statement", "nonlocal_statement" -> null
            "named_expression" -> if (field == "name") UseRole.DECLARE else UseRole.READ
            "as_pattern" -> {
                // In `case Point() as p` the last child, p, is bound; an as_pattern with a single
                // child is read.
                if (parent.children.size > 1 && parent.children.last() === node) UseRole.DECLARE else UseRole.READ
            }
            "splat_pattern" -> if (source.textOf(node) != "_") UseRole.DECLARE else null
            "keyword_pattern" -> if (parent.children.firstOrNull() !== node) UseRole.READ else null
            "typed_parameter" -> if (parent.children.firstOrNull() === node) UseRole.DECLARE else UseRole.READ
            "default_parameter", "typed_default_parameter" -> if (field == "name") UseRole.DECLARE else UseRole.READ
            "assignment" -> if (field == "left") UseRole.DECLARE else UseRole.READ
            "augmented_assignment" -> if (field == "left") UseRole.READ_WRITE else UseRole.READ
            else -> {
                // For `a, (b, c) = t`, b sits in a tuple_pattern that climbs to a pattern_list in
                // the "left" field, so b is DECLARE. A for loop's target pattern_list also sits in
                // "left", so loop targets bind as well.
                if (parent.type in patternKinds) {
                    // A destructuring pattern binds when its outermost pattern is an assignment target.
                    val outermost = generateSequence(parent) { p -> p.parent }
                        .takeWhile { it.type in patternKinds }
                        .last()
                    if (outermost.fieldName == "left") UseRole.DECLARE else UseRole.READ
                } else if (parent.type == "for_statement" || parent.type == "for_in_clause") {
                    if (field == "left") UseRole.DECLARE else UseRole.READ
                } else if (parent.type == "dotted_name") {
                    // Inside match patterns a dotted name is either a capture or a value
                    // reference.
                    val grand = parent.parent?.type
                    if (grand == "case_pattern" || grand == "class_pattern" || grand == "keyword_pattern") {
                        val ids = parent.children.filter { it.type == "identifier" }
                        when {
                            // `case x:` captures x, but `case _:` gives null. A class_pattern name
                            // is skipped here so that `case Point(...)` reads Point instead of
                            // binding it.
                            grand != "class_pattern" && ids.size == 1 -> if (source.textOf(node) != "_") UseRole.DECLARE else null
                            // In `case Color.RED:` the first part, Color, is read and the later
                            // parts give null.
                            ids.firstOrNull() === node -> UseRole.READ
                            else -> null
                        }
                    } else {
                        null
                    }
                } else if (parent.type == "import_statement" || parent.type == "import_from_statement"
                    || parent.type == "aliased_import"
                ) {
                    // Names inside import statements are left to getImport.
                    null
                } else {
                    UseRole.READ
                }
            }
        }
    }

    /**
     * self or cls counts as an escape only when it is read in a body. The receiver parameter
     * itself is a DECLARE, so it is not counted.
     */
    override fun escapeOf(node: SyntaxNode, source: SourceFile): Escape? = when (node.type) {
        "identifier" -> if ((source.textOf(node) == "self" || source.textOf(node) == "cls") &&
            roleOf(node, source) == UseRole.READ
        ) Escape.SELF else null
        "return_statement" -> Escape.RETURN
        "await" -> Escape.AWAIT
        "yield" -> Escape.YIELD
        "continue_statement" -> Escape.CONTINUE
        "break_statement" -> Escape.BREAK
        else -> null
    }

    /**
     * Only a bare identifier target counts for an assignment; `a, b = ...` and `obj.x = ...` give
     * null.
     */
    override fun getNameNode(node: SyntaxNode): SyntaxNode? = when (node.type) {
        "decorated_definition" -> node.childByField("definition")?.let { getNameNode(it) }
        "assignment" -> node.childByField("left")?.takeIf { it.type == "identifier" }
        else -> node.childByField("name")
    }

    /**
     * For `x = 1` at top level the chain runs identifier → assignment → expression_statement →
     * module, so the assignment is returned. A target inside a function body gives null.
     */
    override fun findDeclarator(node: SyntaxNode): SyntaxNode? {
        val parent = node.parent ?: return null
        if (parent.type == "assignment") {
            val isInClass = if (node.fieldName == "left") {
                // Only an assignment whose statement stands at module level or directly in a class body
                // counts; when the assignment has no parent, the check falls back to the assignment itself.
                parent.parent?.parent?.let { it.type == "module" || isTypeBody(it) } ?: isTypeBody(parent)
            } else {
                // Identifiers on the right side of an assignment never make it a declarator.
                false
            }
            return if (isInClass) parent else null
        }
        val ok = (parent.type == "function_definition" || parent.type == "class_definition") &&
            node.fieldName == "name"
        return if (ok) climbWrappers(parent) else null
    }

    /**
     * Splat parameters, separators and any other child kinds fall to the else branch and are
     * dropped. In a class, `def m(self, a, b: int = 2)` yields a, then b with type "int" and the
     * default node 2.
     */
    override fun getParameters(node: SyntaxNode, source: SourceFile): List<ParameterNode> {
        val collected = getParameters(node)?.children.orEmpty()
            .mapNotNull { child: SyntaxNode ->
                when (child.type) {
                    "identifier" -> ParameterNode(child, child, null, null)
                    "default_parameter" -> {
                        val name = child.childByField("name") ?: return@mapNotNull null
                        ParameterNode(child, name, null, child.childByField("value"))
                    }
                    "typed_default_parameter" -> {
                        val name = child.childByField("name") ?: return@mapNotNull null
                        ParameterNode(
                            child, name,
                            child.childByField("type")?.let { source.textOf(it) },
                            child.childByField("value"),
                        )
                    }
                    "typed_parameter" -> {
                        // This kind has no name field, so the first identifier child is taken as
                        // the name.
                        val name = child.children.firstOrNull { it.type == "identifier" } ?: return@mapNotNull null
                        ParameterNode(child, name, child.childByField("type")?.let { source.textOf(it) }, null)
                    }
                    else -> null
                }
            }
        // The leading self/cls of a method is implicit in the call, so it is left out.
        val enclosing = generateSequence(node.parent) { it.parent }.firstOrNull { it.type != "decorated_definition" }
        // Decorated definitions are skipped, so a decorated method still finds the class block as
        // its enclosing node.
        val isMethod = enclosing?.let { isTypeBody(it) } == true
        val first = collected.firstOrNull()
        // Only a first parameter literally named self or cls is dropped, and only in methods; a
        // receiver with any other name is kept.
        return if (isMethod && first != null && source.textOf(first.name) in selfNames) collected.drop(1) else collected
    }

    override fun declaredTypeOf(node: SyntaxNode, source: SourceFile): String? {
        val parent = node.parent ?: return null
        // For an assignment, the type field is present only on annotated forms such as `x: int =
        // 1`.
        if (parent.type != "typed_default_parameter" && parent.type != "typed_parameter" && parent.type != "assignment") return null
        return parent.childByField("type")?.let { source.textOf(it) }
    }

    // A single leading underscore (but not a double one) marks a name as private by convention.
    override fun isPrivate(node: SyntaxNode, source: SourceFile): Boolean {
        val name = getNameNode(node) ?: return false
        val text = source.textOf(name) ?: return false
        // `_helper` is private; `__init__`, `__secret` and `helper` are not.
        return text.startsWith("_") && !text.startsWith("__")
    }

    /**
     * Returns the right side of a plain `name = value`. Inside a function that declares the name
     * global or nonlocal it returns null, because the assignment rebinds an outer variable there.
     */
    override fun initializerOf(node: SyntaxNode, source: SourceFile): SyntaxNode? {
        val parent = node.parent ?: return null
        val assignment = if (parent.type == "assignment" && node.fieldName == "left") parent else null
        if (assignment == null) return null
        val value = assignment.childByField("right") ?: return null
        // Outside a function there is no global/nonlocal declaration to check.
        val fn = generateSequence(node.parent) { it.parent }.firstOrNull { it.type == "function_definition" }
            ?: return value
        val name = source.textOf(node)
        // Example: with `global n` in the function, `n = 0` gives null; without it the node `0` is
        // returned.
        return if (getOuterNames(fn, source).any { it.name == name }) null else value
    }

    // Names the function body declares global or nonlocal; nested lambdas, functions and classes
    // are not searched.
    override fun getOuterNames(node: SyntaxNode, source: SourceFile): List<OuterName> {
        if (node.type != "function_definition") return emptyList()
        val outer = mutableListOf<OuterName>()
        val stack = ArrayDeque<SyntaxNode>()
        // Pushing the children in reverse makes the stack pop them in source order, so the names
        // come out in the order they are written.
        node.childByField("body")?.children.orEmpty().asReversed().forEach { stack.addLast(it) }
        while (stack.isNotEmpty()) {
            val current = stack.removeLast()
            when (current.type) {
                "lambda", "function_definition", "class_definition" -> {}
                "global_statement", "nonlocal_statement" -> current.children
                    .filter { it.type == "identifier" }
                    .forEach { outer.add(OuterName(source.textOf(it), current.type.removeSuffix("_statement"), current)) }
                else -> current.children.asReversed().forEach { stack.addLast(it) }
            }
        }
        return outer
    }

    // The first clause's iterable is evaluated outside the comprehension, so a scope inside it
    // sees none of the targets; anywhere else every target declared in the for clauses conflicts.
    override fun getConflictNames(node: SyntaxNode, scope: SyntaxNode, source: SourceFile): Set<String> {
        // For `[x for x in xs]`, a scope inside xs gets an empty set and any other scope gets
        // {"x"}.
        if (node.type !in comprehensionKinds) return emptySet()
        val clauses = node.children.filter { it.type == "for_in_clause" }
        clauses.firstOrNull()?.childByField("right")?.let { firstIterable ->
            if (source.startOf(scope) >= source.startOf(firstIterable) && source.endOf(scope) <= source.endOf(firstIterable)) {
                return emptySet()
            }
        }
        val conflicts = hashSetOf<String>()
        for (clause in clauses) {
            val targetStack = ArrayDeque(listOfNotNull(clause.childByField("left")))
            while (targetStack.isNotEmpty()) {
                val current = targetStack.removeLast()
                // roleOf keeps only binding identifiers, so names used in a target's subscripts or
                // attributes are not reported.
                if (current.type == "identifier" && roleOf(current, source) == UseRole.DECLARE) {
                    conflicts.add(source.textOf(current))
                }
                current.children.forEach { targetStack.addLast(it) }
            }
        }
        return conflicts
    }

    /**
     * Handles only the imported names of a `from m import ...` statement. Identifiers in the
     * module path, in plain `import` statements and in an alias after `as` return null.
     */
    override fun getImport(node: SyntaxNode): ImportUse? {
        val parent = node.parent ?: return null
        if (parent.type != "dotted_name") return null
        val entry = parent.parent?.takeIf { it.type == "aliased_import" } ?: parent
        val imp = entry.parent?.takeIf { it.type == "import_from_statement" && entry.fieldName == "name" } ?: return null
        // The flag is true when the statement imports just this one entry.
        return ImportUse(imp, entry, imp.childrenByField("name").size == 1)
    }

    /**
     * A newline ends a Python statement, so no terminator is appended.
     */
    override val statementTerminator = ""

    override fun declareVariable(name: String, value: String, mutable: Boolean) = "$name = $value"

    /**
     * A method, async spec named f with parameter a: int, returns "str" and expression "a" gives
     * `async def f(self, a: int) -> str:` followed by indent plus `return a`. Body lines from
     * spec.body are used as given, and an empty body becomes `pass`.
     */
    override fun renderFunction(spec: FunctionSpec, indent: String): List<String> {
        val parameters = (if (spec.method) listOf("self") else emptyList<String>()) +
            spec.parameters.map { renderParameter(it) }
        val prefix = if (spec.async) "async " else ""
        val signature = "${prefix}def ${spec.name}(${parameters.joinToString(", ")})${spec.returns?.let { " -> $it" } ?: ""}:"
        val body = spec.expression?.let { listOf("${indent}return $it") }
            ?: spec.body.ifEmpty { listOf("${indent}pass") }
        return listOf(signature) + body
    }

    override fun renderCall(name: String, args: List<String>, onSelf: Boolean, awaited: Boolean): String {
        // renderCall("f", ["a", "b"], true, true) gives `await self.f(a, b)`.
        val call = "${if (onSelf) "self." else ""}$name(${args.joinToString(", ")})"
        return if (awaited) "await $call" else call
    }

    // outerNameLine("nonlocal", ["a", "b"]) gives "nonlocal a, b".
    override fun outerNameLine(keyword: String, names: List<String>) = "$keyword ${names.joinToString(", ")}"

    /**
     * Several values are returned as a tuple, as in `return a, b`.
     */
    override fun renderReturn(values: List<String>) = "return ${values.joinToString(", ")}"

    /**
     * Several targets become a tuple unpacking such as `a, b = f()`.
     */
    override fun renderAssignment(targets: List<String>, value: String, declare: Boolean, mutable: Boolean) =
        "${targets.joinToString(", ")} = $value"

    /**
     * Returns null for every input, so no combined type is ever offered.
     */
    override fun joinTypes(values: List<String>): String? = null

    override fun renderParameter(spec: ParameterSpec) =
        if (spec.type != null) "${spec.name}: ${spec.type}" else spec.name

    /**
     * A typed default is spaced (`b: int = 2`), while an untyped one is not (`b=2`).
     */
    override fun describeParameter(spec: ParameterSpec): String =
        if (spec.default == null) renderParameter(spec)
        else if (spec.type != null) "${renderParameter(spec)} = ${spec.default}"
        else "${spec.name}=${spec.default}"

    /**
     * Produces the same ` -> name` suffix form that renderFunction uses for return annotations.
     */
    override fun formatName(name: String) = " -> $name"

    override fun renderKeywordArgument(name: String, value: String) = "$name=$value"

    /**
     * These are the tuple-like target kinds that roleOf climbs through to find a destructuring
     * target's outermost pattern.
     */
    private val patternKinds = setOf("pattern_list", "tuple_pattern", "list_pattern")
}
