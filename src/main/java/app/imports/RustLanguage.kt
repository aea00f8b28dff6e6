/*
 * Adapts the generic refactoring rules to Rust parse trees. The Kinds table given to SyntaxRules
 * says which node types count as blocks, scopes, loops, calls, expressions and declarations. The
 * overrides sort identifier uses into roles, find initializers, declared types and parameters, and
 * map control-flow nodes to escapes. The render methods build Rust source text for new variables,
 * assignments, returns, calls and whole functions. Several targets, types or return values are
 * written as a parenthesized tuple, and a single one is left bare.
 */
package app.imports

import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.Kinds
import com.altatix.refactor.code.ParameterNode
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.code.UseRole

/**
 * Node types are plain strings, compared as-is with node.type, so each name must match the
 * grammar's node name exactly.
 */
class RustLanguage : SyntaxRules(
    Kinds(
        statementLists = setOf("block"),
        scopes = setOf("function_item", "closure_expression"),
        hosts = setOf("function_item"),
        typeBodies = setOf("declaration_list"),
        loops = setOf("for_expression", "while_expression", "loop_expression"),
        calls = setOf("call_expression"),
        identifiers = setOf("identifier"),
        atomic = setOf(
            "self",
            "boolean_literal",
            "macro_invocation",
            "scoped_identifier",
            "array_expression",
            "tuple_expression"
        ),
        notExpressions = setOf(
            "expression_statement", "assignment_expression", "compound_assignment_expr",
            "return_expression", "break_expression", "continue_expression", "block"
        ),
        expressions = setOf(
            "call_expression", "field_expression", "index_expression",
            "parenthesized_expression", "macro_invocation", "self",
            "string_literal", "boolean_literal", "scoped_identifier",
            "tuple_expression", "array_expression"
        ),
        declarations = setOf(
            "function_item", "struct_item", "enum_item", "trait_item",
            "const_item", "static_item", "type_item", "mod_item", "union_item"
        ),
        functions = setOf("function_item")
    )
) {

    override val language = "rust"
    override val title = "Rust"
    override val extensions = setOf("rs")
    override val statementTerminator = ";"
    override val typed = true
    override val allowsMutable = true

    /**
     * Only one trailing ";" is removed before exactly one is added back, so "x + 1" and "x + 1;"
     * both become "fn probe() {\nx + 1;\n}\n", while "x;;" still ends in "x;;".
     */
    override fun wrapSnippet(raw: String): String {
        val expression = raw.removeSuffix(";")
        return "fn probe() {\n$expression;\n}\n"
    }

    /**
     * Only identifier nodes get a role, and an identifier with no parent counts as READ. The role
     * comes from the parent type and the node's field. In `x += 1` the left x is READ_WRITE, in `x
     * = 1` it is WRITE, and in `let x = y` x is DECLARE and y is READ. Any identifier directly
     * under a pattern node is DECLARE. Under paths, items, use clauses and labels the result is
     * null. Under a macro_invocation it is READ unless the identifier sits in the macro field.
     */
    override fun roleOf(node: SyntaxNode, file: SourceFile): UseRole? {
        if (node.type != "identifier") return null
        val parent = node.parent ?: return UseRole.READ
        val field = node.fieldName()
        return when (parent.type) {
            "let_declaration" -> if (field == "pattern") UseRole.DECLARE else UseRole.READ
            "compound_assignment_expr" ->
                if (field == "left") UseRole.READ_WRITE else UseRole.READ

            "assignment_expression" -> if (field == "left") UseRole.WRITE else UseRole.READ
            "parameter", "for_expression" ->
                if (field == "pattern") UseRole.DECLARE else UseRole.READ

            "closure_parameters", "reference_pattern", "tuple_pattern",
            "tuple_struct_pattern", "slice_pattern", "captured_pattern",
            "mut_pattern" -> UseRole.DECLARE

            "scoped_identifier", "struct_item", "enum_item", "trait_item",
            "function_item", "const_item", "static_item", "type_item",
            "mod_item", "use_declaration", "use_as_clause",
            "use_list", "scoped_use_list", "macro_invocation", "label" ->
                if (parent.type == "macro_invocation" && field != "macro") UseRole.READ else null

            else -> UseRole.READ
        }
    }

    /**
     * Only an identifier that is itself a let pattern gets an initializer: `let x = f();` yields
     * f(). With `let (a, b) = t;`, a's parent is tuple_pattern, so the result is null.
     */
    override fun initializerOf(local: SyntaxNode, file: SourceFile): SyntaxNode? {
        val parent = local.parent ?: return null
        return if (parent.type == "let_declaration" && local.fieldName() == "pattern")
            parent.child("value") else null
    }

    /**
     * At most three ancestors are checked, starting at the parent. For a in `let (a, b): (i32,
     * i32)`, the grandparent is the let_declaration, so the whole tuple type text "(i32, i32)" is
     * returned. If there is no type annotation, the result is null.
     */
    override fun declaredTypeOf(reference: SyntaxNode, file: SourceFile): String? {
        val declaration = generateSequence(reference.parent) { it.parent }
            .take(3)
            .firstOrNull { it.type == "let_declaration" || it.type == "parameter" }
            ?: return null
        return declaration.child("type")?.let(file::textOf)
    }

    /**
     * Only children of type "parameter" are kept, and children of any other type are skipped. The
     * binding is the pattern itself when it is an identifier, or else its first identifier child,
     * so `mut n: u32` binds n. A parameter with neither is dropped.
     */
    override fun getParameters(function: SyntaxNode, file: SourceFile): List<ParameterNode> =
        getParameters(function)?.children().orEmpty().filter { it.type == "parameter" }.mapNotNull { parameter ->
            val pattern = parameter.child("pattern") ?: return@mapNotNull null
            val binding = pattern.takeIf { it.type == "identifier" }
                ?: pattern.findChild("identifier")
                ?: return@mapNotNull null
            ParameterNode(parameter, binding, parameter.child("type")?.let(file::textOf), null)
        }

    /**
     * try_expression (`?`) maps to RETURN because it can leave the function early.
     */
    override fun escapeOf(node: SyntaxNode, file: SourceFile): Escape? = when (node.type) {
        "self" -> Escape.SELF
        "return_expression" -> Escape.RETURN
        "try_expression" -> Escape.RETURN
        "await_expression" -> Escape.AWAIT
        "break_expression" -> Escape.BREAK
        "continue_expression" -> Escape.CONTINUE
        else -> null
    }

    /** True when the node has no visibility modifier. */
    override fun isPrivate(identifier: SyntaxNode, file: SourceFile): Boolean =
        identifier.findChild("visibility_modifier") == null

    /**
     * True only when declarator is the very same node object as candidate's last child, and it is
     * an expression.
     */
    override fun isSameBinding(declarator: SyntaxNode, candidate: SyntaxNode): Boolean =
        candidate.children().lastOrNull() === declarator && isExpression(declarator)

    /**
     * The body must hold exactly one statement, not counting comments, or the result is null. `{ a
     * + b }` returns the tail expression itself, while `{ return x; }` returns x, the first child
     * of the return expression.
     */
    override fun findReturnedExpression(function: SyntaxNode): SyntaxNode? {
        val statements = getBody(function)?.children()?.filterNot { it.isComment() } ?: return null
        val statement = statements.singleOrNull() ?: return null
        return when {
            isExpression(statement) -> statement
            statement.type == "expression_statement" ->
                statement.findChild("return_expression")?.children()?.firstOrNull()

            else -> null
        }
    }

    /**
     * For example ("n", "0", true) gives "let mut n = 0;".
     */
    override fun declareVariable(name: String, value: String, mutable: Boolean): String =
        "let ${if (mutable) "mut " else ""}$name = $value;"

    override fun renderAssignment(
        targets: List<String>,
        value: String,
        declare: Boolean,
        mutable: Boolean
    ): String {
        // ["a", "b"] with declare gives "let (a, b) = v;", and an empty list gives "()".
        val target = targets.singleOrNull() ?: "(${targets.joinToString(", ")})"
        return if (declare) declareVariable(target, value, mutable)
        else "$target = $value;"
    }

    /**
     * ["i32", "bool"] becomes "(i32, bool)".
     */
    override fun joinTypes(targets: List<String>): String =
        targets.singleOrNull() ?: "(${targets.joinToString(", ")})"

    /**
     * ["x"] gives "return x;", and an empty list gives "return ();".
     */
    override fun renderReturn(values: List<String>): String =
        "return ${values.singleOrNull() ?: "(${values.joinToString(", ")})"};"

    override fun renderKeywordArgument(receiver: String, member: String): String? = null

    /**
     * Rust's await is a postfix, so ("f", ["a"], true, true) gives "self.f(a).await".
     */
    override fun renderCall(
        callee: String,
        arguments: List<String>,
        onSelf: Boolean,
        awaited: Boolean
    ): String {
        val prefix = if (onSelf) "self." else ""
        val call = "$prefix$callee(${arguments.joinToString(", ")})"
        return if (awaited) "$call.await" else call
    }

    override fun formatName(name: String): String = " -> $name"

    /**
     * A missing type is written as "_", giving "x: _".
     */
    override fun renderParameter(spec: ParameterSpec): String =
        "${spec.name}: ${spec.type ?: "_"}"

    override fun describeParameter(spec: ParameterSpec): String = renderParameter(spec)

    /**
     * A method gets "&self" first, so an async method sum with x: i32 returning i32 starts "async
     * fn sum(&self, x: i32) -> i32 {". An expression body takes priority and goes on one line with
     * bodyIndent. Otherwise spec.body lines are used as given, and the closing brace gets no
     * indent.
     */
    override fun renderFunction(spec: FunctionSpec, bodyIndent: String): List<String> {
        val parameters = (if (spec.method) listOf("&self") else emptyList()) +
            spec.parameters.map(::renderParameter)
        val signature = buildString {
            if (spec.async) append("async ")
            append("fn ")
            append(spec.name)
            append("(")
            append(parameters.joinToString(", "))
            append(")")
            spec.returns?.let {
                append(" -> ")
                append(it)
            }
            append(" {")
        }
        val body = spec.expression?.let { listOf("$bodyIndent$it") } ?: spec.body
        return listOf(signature) + body + "}"
    }
}
