/*
 * Supplies Go-specific syntax rules to the shared SyntaxRules base. Node-kind sets classify tree
 * nodes, and the overrides answer questions about identifiers, declarations, parameters and return
 * statements. roleOf classifies an identifier by its parent node, reading the operator text
 * between the left and right sides of an assignment or range clause to tell a declaration from a
 * write. findDeclarator and initializerOf walk upward from a name node to its declaration or its
 * single initializer value. The render methods emit Go text: `:=` for new variables, `name type`
 * parameters and parenthesized multiple result types.
 */
package app.imports

import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.Kinds
import com.altatix.refactor.code.ParameterNode
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.code.UseRole

/**
 * func_literal counts as a scope but not as a host or a function, and no kinds are listed as type
 * bodies.
 */
internal class GoLanguage : SyntaxRules(Kinds(
    statementLists = setOf("statement_list"),
    scopes = setOf("function_declaration", "method_declaration", "func_literal"),
    hosts = setOf("function_declaration", "method_declaration"),
    typeBodies = emptySet(),
    loops = setOf("for_statement"),
    calls = setOf("call_expression"),
    identifiers = setOf("identifier"),
    atomic = setOf("true", "false", "nil", "iota", "composite_literal", "func_literal"),
    notExpressions = setOf("expression_statement", "expression_list"),
    expressions = setOf(
        "call_expression", "selector_expression", "index_expression", "slice_expression",
        "parenthesized_expression", "composite_literal", "true", "false", "nil",
    ),
    declarations = setOf("function_declaration", "method_declaration", "type_declaration", "var_declaration", "const_declaration"),
    functions = setOf("function_declaration", "method_declaration"),
)) {
    override val language = "go"
    override val title = "Go"
    override val extensions = setOf("go")
    override val statementTerminator = ""
    override val typed = true
    override val allowsMutable = false
    override val dynamic = false
    /**
     * Non-identifiers get null, and an identifier with no parent counts as a read.
     */
    override fun roleOf(node: SyntaxNode, source: SourceFile): UseRole? {
        if (node.kind() != "identifier") return null
        val parent = node.parent() ?: return UseRole.READ
        return when (parent.kind()) {
            // Identifiers naming labels or functions are not tracked as variable uses.
            "labeled_statement", "goto_statement", "break_statement", "continue_statement", "function_declaration" -> null
            "var_spec", "const_spec", "parameter_declaration", "variadic_parameter_declaration" ->
                if (node.fieldName() == "name") UseRole.DECLARE else UseRole.READ
            "range_clause" -> if (node.fieldName() == "left") UseRole.DECLARE else UseRole.READ
            "expression_list" -> {
                val parentStatement = parent.parent()
                // Only a list in the "left" field of its statement can declare or write. Lists
                // elsewhere, such as on a right side, hold reads.
                if (parent.fieldName() != "left" || parentStatement == null) return UseRole.READ
                when (parentStatement.kind()) {
                    "short_var_declaration" -> UseRole.DECLARE
                    "assignment_statement" -> {
                        // If there is no right side, the list itself is used as the bound. The
                        // operator text between the two sides, such as `=` or `+=`, then decides
                        // the role through accessRoleOf.
                        val rhs = parentStatement.child("right") ?: parent
                        accessRoleOf(textBetween(parent, rhs, source))
                    }
                    "range_clause" -> {
                        val rhs = parentStatement.child("right") ?: parent
                        // In `for k, v := range m` the text between the sides starts with ":=", so
                        // k and v are declared. In `for k, v = range m` they are written.
                        if (textBetween(parent, rhs, source).startsWith(":=")) UseRole.DECLARE
                        else UseRole.WRITE
                    }
                    else -> UseRole.READ
                }
            }
            "inc_statement", "dec_statement" -> UseRole.READ_WRITE
            else -> UseRole.READ
        }
    }

    /**
     * goto is reported as Escape.BREAK, the same as break.
     */
    override fun escapeOf(node: SyntaxNode, source: SourceFile) = when (node.kind()) {
        "goto_statement" -> Escape.BREAK
        "return_statement" -> Escape.RETURN
        "break_statement" -> Escape.BREAK
        "continue_statement" -> Escape.CONTINUE
        else -> null
    }

    /**
     * For const, var and type declarations the name comes from the first matching spec child, not
     * from the declaration node itself.
     */
    override fun getNameNode(node: SyntaxNode) = when (node.kind()) {
        "const_declaration" -> node.childOfKind("const_spec")?.child("name")
        "var_declaration" -> node.childOfKind("var_spec")?.child("name")
        "type_declaration" -> node.childOfKind("type_spec", "type_alias")?.child("name")
        else -> node.child("name")
    }
    override fun findDeclarator(node: SyntaxNode): SyntaxNode? {
        val parent = node.parent() ?: return null
        // A spec only stands for its declaration when the declaration holds that single spec.
        val wholeDeclaration = when (parent.kind()) {
            "var_spec", "const_spec", "type_spec", "type_alias" -> parent.parent()?.takeIf { it.children().size == 1 }
            else -> parent
        } ?: return null
        // The identity check makes sure the node is the exact name returned by getNameNode. In
        // `var a, b int`, b gets null.
        return wholeDeclaration.takeIf { it.kind() in kinds.declarations && getNameNode(it) === node }
    }
    /**
     * One declaration can name several parameters that share a type. `a, b int` yields two
     * ParameterNodes, both with type "int" and no default.
     */
    override fun getParameters(function: SyntaxNode, source: SourceFile) =
        getParameters(function)?.children().orEmpty()
            .filter { it.kind() == "parameter_declaration" || it.kind() == "variadic_parameter_declaration" }
            .flatMap { parameter ->
            val type = parameter.child("type")?.let(source::textOf)
            parameter.childrenByField("name").map { ParameterNode(parameter, it, type, default = null) }
        }
    override fun getReturnType(node: SyntaxNode) = node.child("result")
    /**
     * Only a return with exactly one value yields an expression. `return a, b` and a bare `return`
     * give null.
     */
    override fun getReturnExpression(node: SyntaxNode) = node.takeIf { it.kind() == "return_statement" }
        ?.childOfKind("expression_list")?.children()?.singleOrNull()
    /**
     * The type is read from the parent spec's type field. `var x = 1` has none, so the result is
     * null.
     */
    override fun declaredTypeOf(node: SyntaxNode, source: SourceFile): String? {
        val parent = node.parent() ?: return null
        return when (parent.kind()) {
            "var_spec", "parameter_declaration", "const_spec" -> parent.child("type")?.let(source::textOf)
            else -> null
        }
    }

    override fun wrapSnippet(text: String) =
        // Wraps the snippet in a function body inside a minimal Go file.
        "package probe\nfunc probe() {\n$text\n}\n"

    /**
     * Only single-name declarations have an initializer here. `x := f()` gives f(), while `x, y :=
     * f(), g()` gives null.
     */
    override fun initializerOf(node: SyntaxNode, source: SourceFile): SyntaxNode? {
        val parent = node.parent() ?: return null
        if (parent.kind() == "expression_list" && parent.children().size == 1) {
            val grandParent = parent.parent()
            if (grandParent?.kind() == "short_var_declaration") {
                return grandParent.child("right")?.children()?.singleOrNull()
            }
        }
        // `var x = 5` gives 5, but `var x, y = 5, 6` gives null.
        if (parent.kind() == "var_spec" && parent.childrenByField("name").size == 1) {
            return parent.child("value")?.children()?.singleOrNull()
        }
        return null
    }
    /**
     * mutable is ignored because every declaration is rendered with `:=`.
     */
    override fun declareVariable(name: String, value: String, mutable: Boolean) = "$name := $value"

    override fun renderFunction(spec: FunctionSpec, indent: String): List<String> {
        val name = spec.name
        val parameters = spec.parameters.joinToString(", ", transform = ::renderParameter)
        val returns = spec.returns?.let { " $it" }.orEmpty()
        val header = "func $name($parameters)$returns {"
        val expression = spec.expression
        // If spec.expression is set, the body becomes a single indented return. Otherwise the
        // spec.body lines are used as given, and the closing brace gets no indent.
        val body = if (expression != null) listOf("${indent}return $expression")
            else spec.body
        return listOf(header) + body + "}"
    }

    override fun formatName(text: String) = " $text"
    /**
     * Go has no keyword arguments, so there is never a rendering.
     */
    override fun renderKeywordArgument(left: String, right: String): String? = null
    /**
     * A parameter without a type is rendered with `any`.
     */
    override fun renderParameter(spec: ParameterSpec) = "${spec.name} ${spec.type ?: "any"}"
    override fun describeParameter(spec: ParameterSpec) = renderParameter(spec)
    /**
     * onSelf and awaited do not change the output.
     */
    override fun renderCall(name: String, arguments: List<String>, onSelf: Boolean, awaited: Boolean) =
        "$name(${arguments.joinToString(", ")})"
    override fun renderReturn(values: List<String>) = "return ${values.joinToString(", ")}"
    override fun renderAssignment(targets: List<String>, value: String, declare: Boolean, mutable: Boolean) =
        "${targets.joinToString(", ")} ${if (declare) ":=" else "="} $value"
    /**
     * A single type stays bare, and more types become parenthesized: ["int", "error"] gives "(int,
     * error)", and an empty list gives "()".
     */
    override fun joinTypes(values: List<String>) =
        values.singleOrNull() ?: "(${values.joinToString(", ")})"
}
