/*
 * Describes Kotlin to a language-neutral refactoring layer. The Kinds table passed to the base
 * class maps syntax-tree node type names to roles such as scope, host, loop, call and declaration.
 * The overrides read Kotlin-specific tree shapes: call arguments, how each identifier is used,
 * parameters, bodies, return types and imports. Most queries also take the SourceFile, because
 * operators and keywords are read from the source text rather than from node types. The render
 * methods build Kotlin source and return null for forms they can't express. Two or three values
 * are packed into a Pair or Triple.
 */
package app.imports

import com.altatix.refactor.code.ArgumentNode
import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.ImportUse
import com.altatix.refactor.code.Kinds
import com.altatix.refactor.code.ParameterNode
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.code.UseRole

/**
 * Node type names are grouped by role for the base class, and one type can fill several roles:
 * lambda_literal is both a scope and atomic, and function_declaration is a scope, a host, a
 * declaration and a function.
 */
class KotlinLanguage : SyntaxRules(
    Kinds(
        statementLists = setOf("statements"),
        scopes = setOf(
            "function_declaration",
            "lambda_literal",
            "anonymous_function",
            "secondary_constructor",
            "getter",
            "setter",
            "anonymous_initializer",
        ),
        hosts = setOf(
            "function_declaration",
            "secondary_constructor",
            "anonymous_initializer",
            "property_declaration",
        ),
        typeBodies = setOf(
            "class_body",
            "enum_class_body",
        ),
        loops = setOf(
            "for_statement",
            "while_statement",
            "do_while_statement",
        ),
        calls = setOf("call_expression"),
        identifiers = setOf(
            "simple_identifier",
            "interpolated_identifier",
        ),
        atomic = setOf(
            "string_literal",
            "lambda_literal",
            "collection_literal",
            "object_literal",
        ),
        notExpressions = setOf("jump_expression", "directly_assignable_expression", "annotated_lambda"),
        expressions = setOf(
            "call_expression",
            "navigation_expression",
            "parenthesized_expression",
            "this_expression",
            "super_expression",
            "indexing_expression",
            "string_literal",
            "collection_literal",
        ),
        declarations = setOf(
            "function_declaration",
            "class_declaration",
            "object_declaration",
            "property_declaration",
            "type_alias",
        ),
        functions = setOf("function_declaration"),
    ),
) {
    override val language = "kotlin"
    override val title = "Kotlin"
    override val extensions = setOf("kt", "kts")
    // Kotlin statements end at a line break, so generated statements get no terminator appended.
    override val statementTerminator = ""
    override val typed = true
    override val dynamic = false
    override val allowsMutable = true

    /** A property in a function body is a local variable, not a member that holds code. */
    override fun isHost(node: SyntaxNode) =
        super.isHost(node) && !(node.type == "property_declaration" && node.parent?.let(::isStatementList) == true)

    // The callee is the first child that isn't the call_suffix, so for `foo.bar(1)` it is the
    // navigation expression `foo.bar`. Non-calls give null.
    override fun getCallee(node: SyntaxNode): SyntaxNode? {
        if (!isCall(node)) return null
        return node.children.firstOrNull { it.type != "call_suffix" }
    }

    // Only the parenthesized list is returned, so a call written with just a trailing lambda, such
    // as `run { }`, gives null here.
    override fun getArgumentsNode(node: SyntaxNode): SyntaxNode? {
        return node.childOf("call_suffix")?.childOf("value_arguments")
    }

    // Regular arguments keep their source order. For `x = 1` the value is the last child `1`, and
    // the name text is "x".
    override fun collectArguments(node: SyntaxNode, file: SourceFile): List<ArgumentNode> {
        val suffix = node.childOf("call_suffix") ?: return emptyList()
        val regular = suffix.childOf("value_arguments")?.children.orEmpty()
            .filter { it.type == "value_argument" }
            .map { argument ->
                val value = argument.children.last()
                val name = findAssignedName(argument, file)
                ArgumentNode(argument, value, name?.let(file::textOf))
            }

        // A trailing lambda sits beside value_arguments inside call_suffix, so it is read
        // separately and appended last. `f(1) { it }` therefore yields two arguments. The
        // lambda_literal inside it is the value, or the annotated_lambda itself when there is
        // none.
        val trailing = suffix.childOf("annotated_lambda")?.let { lambda ->
            val body = lambda.childOf("lambda_literal") ?: lambda
            ArgumentNode(lambda, body, null, true)
        }
        return regular + listOfNotNull(trailing)
    }

    // The node needs at least two children, and the source text between the first two must read
    // "=". A positional argument such as `x` has one child and gives null.
    private fun findAssignedName(node: SyntaxNode, file: SourceFile): SyntaxNode? {
        // A named argument is `simple_identifier = <expression>` directly inside the argument node.
        val first = node.children.firstOrNull() ?: return null
        val second = node.children.getOrNull(1) ?: return null
        if (first.type != "simple_identifier" || textBetween(first, second, file) != "=") return null
        return first
    }

    // A null result means the identifier is not a variable use. Examples are names in imports and
    // packages, member names after a dot, and the names of types and functions being declared. In
    // an infix call such as `a to b`, only the operands count as reads; the middle name `to` gives
    // null.
    override fun roleOf(node: SyntaxNode, file: SourceFile): UseRole? {
        if (node.type == "interpolated_identifier") return UseRole.READ
        if (node.type != "simple_identifier") return null
        val parent = node.parent ?: return UseRole.READ
        return when (parent.type) {
            "import_header", "import_alias", "identifier", "package_header", "navigation_suffix", "type_alias", "object_declaration", "class_declaration" -> null
            "value_argument" -> if (findAssignedName(parent, file) === node) null else UseRole.READ
            "function_declaration" -> if (getNameNode(parent) === node) null else UseRole.READ
            "parameter", "class_parameter" -> if (parent.children.firstOrNull { it.type == "simple_identifier" } === node) UseRole.DECLARE else UseRole.READ
            "variable_declaration", "catch_block" -> UseRole.DECLARE
            "directly_assignable_expression" -> {
                // The assignment's second child follows the operator, so the text between the
                // target and that child is the operator, such as "+=". accessRoleOf maps it to a
                // role. A target outside an assignment node is treated as a plain write.
                val assignment = parent.parent
                val operator = assignment?.children?.getOrNull(1)
                if (assignment?.type == "assignment" && operator != null) accessRoleOf(textBetween(parent, operator, file)) else UseRole.WRITE
            }
            "postfix_expression", "prefix_expression" -> if (file.textOf(parent).contains("++") || file.textOf(parent).contains("--")) UseRole.READ_WRITE else UseRole.READ
            "infix_expression" -> if (parent.children.size != 3 || parent.children[1] !== node) UseRole.READ else null
            else -> UseRole.READ
        }
    }

    // The keyword is taken from the start of the jump's text, so `return@outer x` counts as
    // RETURN. A `throw` gives null.
    override fun escapeOf(node: SyntaxNode, file: SourceFile): Escape? = when (node.type) {
        "jump_expression" -> {
            val text = file.textOf(node)
            when {
                text.startsWith("return") -> Escape.RETURN
                text.startsWith("break") -> Escape.BREAK
                text.startsWith("continue") -> Escape.CONTINUE
                else -> null
            }
        }
        "this_expression", "super_expression" -> Escape.SELF
        else -> null
    }

    // A property's name is nested under its variable_declaration, while classes, objects and type
    // aliases name themselves with a type_identifier.
    override fun getNameNode(node: SyntaxNode): SyntaxNode? = when (node.type) {
        "property_declaration" -> node.childOf("variable_declaration")?.childOf("simple_identifier")
        "class_declaration", "object_declaration", "type_alias" -> node.childOf("type_identifier")
        else -> node.childOf("simple_identifier")
    }

    // The declaration is returned only when the node is its name. A property name is reached
    // through variable_declaration. A parameter name gives null, because parameter is not among
    // the declaration kinds.
    override fun findDeclarator(node: SyntaxNode): SyntaxNode? {
        val parent = node.parent ?: return null
        val declaration = if (parent.type == "variable_declaration") parent.parent?.takeIf { it.type == "property_declaration" } else parent
        return declaration?.takeIf { it.type in kinds.declarations && getNameNode(it) === node }
    }

    override fun getParameters(node: SyntaxNode): SyntaxNode? {
        return node.childOf("function_value_parameters")
    }

    // Each parameter contributes its name and the text of the first other non-modifier child as
    // its type. The first later child that is neither a parameter nor modifiers becomes the
    // default of the last parameter, and at most one default is kept per parameter. Nothing before
    // the first parameter can become a default, because the list is still empty then.
    override fun getParameters(node: SyntaxNode, file: SourceFile): List<ParameterNode> {
        val list = getParameters(node) ?: return emptyList()
        val result: MutableList<ParameterNode> = ArrayList()
        for (child in list.children) {
            if (child.type == "parameter") {
                val identifier = child.childOf("simple_identifier") ?: continue
                val type = child.children.firstOrNull { it !== identifier && it.type != "parameter_modifiers" }
                result.add(ParameterNode(child, identifier, type?.let(file::textOf), null))
            } else if (child.type != "parameter_modifiers" && result.isNotEmpty() && result.last().default == null) {
                result[result.size - 1] = result.last().copy(default = child)
            }
        }
        return result
    }

    // A block body yields its statements node, and an expression body (`= a + 1`) yields the
    // expression. Anything else, such as an empty block, falls back to the function_body itself.
    override fun getBody(node: SyntaxNode): SyntaxNode? {
        val body = node.childOf("function_body") ?: return null
        return body.childOf("statements")
            ?: body.children.singleOrNull()?.takeIf(::isExpression)
            ?: body
    }

    // The search is limited to the children between the parameter list and the body, so a receiver
    // type written before the name is skipped. The first node whose type ends in "type" is taken,
    // such as user_type or nullable_type.
    override fun getReturnType(node: SyntaxNode): SyntaxNode? {
        val parameters = getParameters(node) ?: return null
        return node.children
            .dropWhile { it !== parameters }
            .drop(1)
            .takeWhile { it.type != "function_body" }
            .firstOrNull { it.type.endsWith("type") }
    }

    // `fun f() = 1` and `fun f() { return 1 }` both give `1`. A block such as `{ log(); return 1
    // }` gives null, because it has more than one non-empty statement.
    override fun findReturnedExpression(node: SyntaxNode): SyntaxNode? {
        val body = node.childOf("function_body") ?: return null
        val direct = body.children.singleOrNull() ?: return null
        if (isExpression(direct)) return direct
        if (direct.type != "statements") return null
        val statements = direct.children.filterNot(SyntaxNode::isEmpty)
        return statements.singleOrNull()?.let(::getReturnExpression)
    }

    // A bare `return` has no children and gives null. For a labelled return, the first expression
    // child is taken.
    override fun getReturnExpression(node: SyntaxNode): SyntaxNode? {
        if (node.type != "jump_expression" || node.children.isEmpty()) return null
        return node.children.firstOrNull(::isExpression)
    }

    // Only written types are reported: `val x: Int` gives "Int", while `val x = 1` gives null.
    override fun declaredTypeOf(node: SyntaxNode, file: SourceFile): String? {
        val parent = node.parent ?: return null
        val owns = parent.type == "variable_declaration" || parent.type == "parameter" || parent.type == "class_parameter"
        if (!owns) return null
        return parent.children.firstOrNull { it !== node && it.type.endsWith("type") }?.let(file::textOf)
    }

    // Only an explicit `private` modifier counts, so internal and protected declarations are not
    // private.
    override fun isPrivate(node: SyntaxNode, file: SourceFile): Boolean {
        return node.childOf("modifiers")?.children.orEmpty().any {
            it.type == "visibility_modifier" && file.textOf(it) == "private"
        }
    }

    // `it` is ignored only in a lambda with no parameter list, so `{ x -> x }` yields an empty
    // set.
    override fun getIgnoredNames(node: SyntaxNode, file: SourceFile): Set<String> {
        return if (node.type == "lambda_literal" && node.childOf("lambda_parameters") == null) setOf("it") else emptySet()
    }

    // Wraps a bare snippet in a function so it can be parsed as statements.
    override fun wrapSnippet(snippet: String): String {
        // The snippet sits on lines of its own, so a trailing line comment in it cannot swallow
        // the closing brace.
        return "fun probe() {\n$snippet\n}\n"
    }

    // Returns the initializer expression of the property whose name is the given node.
    override fun initializerOf(node: SyntaxNode, file: SourceFile): SyntaxNode? {
        val property = findAncestorIn(node, setOf("property_declaration")) ?: return null
        if (property.childOf("variable_declaration")?.childOf("simple_identifier") !== node) return null
        return property.children.lastOrNull()?.takeIf { isExpression(it) && it.type != "variable_declaration" }
    }

    // Class members and locals are never exported, because only children of source_file qualify.
    override fun isExported(node: SyntaxNode, file: SourceFile): Boolean {
        // A top-level declaration is exported unless it is private.
        return node.parent?.type == "source_file" && !isPrivate(node, file)
    }

    // Only the parent, grandparent and great-grandparent are checked, which covers an identifier
    // nested inside the dotted path of `import a.b.C`.
    override fun getImport(node: SyntaxNode): ImportUse? {
        val header = generateSequence(node.parent) { it.parent }.take(3).firstOrNull { it.type == "import_header" }
        return header?.let { ImportUse(it, it, true) }
    }

    // ("x", "1", false) gives `val x = 1`.
    override fun declareVariable(name: String, value: String, mutable: Boolean): String {
        return "${if (mutable) "var" else "val"} $name = $value"
    }

    // The async flag maps to `suspend`. For name f, parameter a: Int, returns "Int" and expression
    // "a + 1", the result is the single line `fun f(a: Int): Int = a + 1`. Without an expression,
    // the body lines are placed between the brace lines as given.
    override fun renderFunction(spec: FunctionSpec, indent: String): List<String> {
        val signature = buildString {
            if (spec.private) append("private ")
            if (spec.async) append("suspend ")
            append("fun ")
            append(spec.name)
            append("(")
            append(spec.parameters.joinToString(", ", transform = ::renderParameter))
            append(")")
            spec.returns?.let { append(": ").append(it) }
        }
        spec.expression?.let { return listOf("$signature = $it") }
        return listOf("$signature {") + spec.body + "}"
    }

    override fun renderParameter(spec: ParameterSpec): String {
        // An untyped parameter renders as its bare name.
        return spec.type?.let { "${spec.name}: $it" } ?: spec.name
    }

    // Kotlin needs no await keyword or `this.` prefix, so every flag value gives the same text:
    // ("f", ["1", "x"]) renders `f(1, x)`.
    override fun renderCall(name: String, args: List<String>, onSelf: Boolean, awaited: Boolean): String {
        return "$name(${args.joinToString(", ")})"
    }

    // ["a", "b"] gives `return Pair(a, b)`.
    override fun renderReturn(values: List<String>): String {
        return "return ${formatTuple(values)}"
    }

    // More than three targets, or reassigning several targets at once, gives null. Declaring ["a",
    // "b"] from "p" gives the destructuring `val (a, b) = p`.
    override fun renderAssignment(targets: List<String>, value: String, declare: Boolean, mutable: Boolean): String? {
        if (targets.size > 3) return null
        if (!declare) return if (targets.size == 1) "${targets[0]} = $value" else null
        if (targets.size == 1) return declareVariable(targets[0], value, mutable)
        return "${if (mutable) "var" else "val"} (${targets.joinToString(", ")}) = $value"
    }

    // This matches formatTuple, so ["Int", "String"] gives "Pair<Int, String>". An empty list or
    // four or more types gives null.
    override fun joinTypes(values: List<String>): String? = when (values.size) {
        1 -> values[0]
        2 -> "Pair<${values.joinToString(", ")}>"
        3 -> "Triple<${values.joinToString(", ")}>"
        else -> null
    }

    override fun renderKeywordArgument(target: String, value: String): String {
        return "$target = $value"
    }

    // Every size other than 1 and 2 produces a Triple call: ["a", "b", "c"] gives `Triple(a, b,
    // c)`.
    private fun formatTuple(values: List<String>): String = when (values.size) {
        1 -> values[0]
        2 -> "Pair(${values.joinToString(", ")})"
        else -> "Triple(${values.joinToString(", ")})"
    }
}
