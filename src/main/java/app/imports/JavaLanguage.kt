/*
 * Describes Java to the shared refactoring engine, in two halves. The `Kinds` sets and the lookup
 * overrides read a parsed syntax tree. They decide how identifiers are used (declared, read,
 * written), where names, parameters, types and initializers sit, and which statements leave a
 * scope. The render overrides go the other way and build Java source text for generated variables,
 * functions, calls, returns and assignments. `findDeclarator` ties the halves of the lookup side
 * together by checking the declaration sets in `kinds` and then `getNameNode`.
 */
package app.imports

import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.ImportUse
import com.altatix.refactor.code.Kinds
import com.altatix.refactor.code.ParameterNode
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.code.UseRole

/**
 * Constructors and compact constructors count as hosts but not as functions, since `functions`
 * holds only `method_declaration`; lambdas are scopes without being hosts.
 */
class JavaLanguage : SyntaxRules(
    kinds = Kinds(
        statementLists = setOf("block", "constructor_body", "switch_block_statement_group"),
        scopes = setOf(
            "method_declaration", "constructor_declaration", "compact_constructor_declaration",
            "lambda_expression",
        ),
        hosts = setOf("method_declaration", "constructor_declaration", "compact_constructor_declaration"),
        typeBodies = setOf("class_body", "interface_body", "enum_body_declarations"),
        loops = setOf("for_statement", "enhanced_for_statement", "while_statement", "do_statement"),
        calls = setOf("method_invocation", "object_creation_expression"),
        identifiers = setOf("identifier"),
        atomic = setOf("string_literal", "true", "false", "null_literal", "this", "character_literal", "class_literal", "array_initializer"),
        notExpressions = setOf("expression_statement", "assignment_expression", "update_expression"),
        expressions = setOf(
            "method_invocation", "field_access", "array_access", "parenthesized_expression",
            "this", "object_creation_expression", "string_literal", "class_literal", "true", "false",
        ),
        declarations = setOf("method_declaration", "constructor_declaration", "class_declaration", "interface_declaration", "enum_declaration", "record_declaration", "field_declaration", "local_variable_declaration"),
        functions = setOf("method_declaration"),
    ),
) {
    override val language = "java"
    override val title = "Java"
    override val extensions = setOf("java")
    override val statementTerminator = ";"
    override val typed = true
    override val dynamic: Boolean = false
    override val allowsMutable: Boolean = false

    /**
     * For `list.add(x)` the callee is the `add` name node; for `new Foo()` it is the `Foo` type
     * node; any other node type has no callee.
     */
    override fun getCallee(node: SyntaxNode): SyntaxNode? = when (node.type()) {
        "method_invocation" -> node.child("name")
        "object_creation_expression" -> node.child("type")
        else -> null
    }

    /**
     * A null result means the identifier is not a variable use at all, such as a method or member
     * name, a label, an annotation, or a type or package name.
     */
    override fun roleOf(node: SyntaxNode, source: SourceFile): UseRole? {
        if (node.type() != "identifier") return null
        // An identifier with no parent is treated as an ordinary read.
        val parent = node.parent() ?: return UseRole.READ
        val field = node.fieldName()
        // In `obj.run()` and `obj.field` only `obj` is a read; the `name` and `field` children are
        // member names and get null.
        return when (parent.type()) {
            "method_invocation" -> if (field == "name") null else UseRole.READ
            "field_access" -> if (field == "field") null else UseRole.READ
            "method_reference", "scoped_identifier", "marker_annotation", "import_declaration",
            "annotation", "enum_constant", "break_statement", "continue_statement",
            "labeled_statement",
            "class_declaration", "interface_declaration", "enum_declaration", "record_declaration",
            "method_declaration", "constructor_declaration", "package_declaration",
            -> null
            "variable_declarator",
            "formal_parameter", "spread_parameter", "catch_formal_parameter", "resource",
            "enhanced_for_statement",
            -> if (field == "name") UseRole.DECLARE else UseRole.READ
            "inferred_parameters" -> UseRole.DECLARE
            "update_expression" -> UseRole.READ_WRITE
            "assignment_expression" -> if (field == "left") {
                // If the assignment has no `right` child, the node itself is used as the end, so
                // the text spans nothing past the target.
                val right = parent.child("right") ?: node
                // The text between target and right operand is the operator, such as ` = ` or ` +=
                // `, and `accessRoleOf` picks the role from it.
                accessRoleOf(textBetween(node, right, source))
            } else {
                UseRole.READ
            }

            "lambda_expression" -> if (field == "parameters") UseRole.DECLARE else UseRole.READ
            else -> UseRole.READ
        }
    }

    /**
     * `this` and `super` both map to SELF because each refers to the enclosing object rather than
     * a local.
     */
    override fun escapeOf(node: SyntaxNode, source: SourceFile): Escape? = when (node.type()) {
        "break_statement" -> Escape.BREAK
        "continue_statement" -> Escape.CONTINUE
        "return_statement" -> Escape.RETURN
        "yield_statement" -> Escape.YIELD
        "this", "super" -> Escape.SELF
        else -> null
    }

    /**
     * Local and field declarations keep their name inside a `declarator` child, so for `int a =
     * 1;` the name is `a` from that declarator; other declarations carry a `name` field directly.
     */
    override fun getNameNode(node: SyntaxNode): SyntaxNode? = if (
        node.type() == "local_variable_declaration" ||
        node.type() == "field_declaration"
    ) {
        node.child("declarator")?.child("name")
    } else {
        node.child("name")
    }

    override fun getParameters(node: SyntaxNode, source: SourceFile): List<ParameterNode> {
        // The one-argument `getParameters` supplies the parameter-list node, and only
        // `formal_parameter` and varargs `spread_parameter` children are kept.
        val parameters = getParameters(node)?.children().orEmpty()
            .filter { it.type() == "formal_parameter" || it.type() == "spread_parameter" }
        return parameters.mapNotNull { parameter ->
            val name = parameter.child("name") ?: parameter.childOfTypes("variable_declarator")?.child("name") ?: return@mapNotNull null
            ParameterNode(parameter, name, parameter.child("type")?.let(source::textOf), null)
        }
    }

    /**
     * Only methods report a return type; constructors yield null.
     */
    override fun getReturnType(node: SyntaxNode): SyntaxNode? = when (node.type()) {
        "method_declaration" -> node.child("type")
        else -> null
    }

    /**
     * The node is expected to be a name identifier: in `String s = ""` its parent declarator's
     * parent holds `String`.
     */
    override fun declaredTypeOf(node: SyntaxNode, source: SourceFile): String? {
        val parent = node.parent() ?: return null
        val typeNode = when (parent.type()) {
            "variable_declarator" -> parent.parent()?.child("type")
            "formal_parameter", "spread_parameter", "catch_formal_parameter", "enhanced_for_statement" ->
                parent.child("type")

            else -> null
        }
        // An inferred `var` declaration gives null, as if no type were written.
        return typeNode?.let(source::textOf)?.takeUnless { it == "var" }
    }

    /**
     * The declaration is returned only if its name node is this exact node, compared by identity.
     */
    override fun findDeclarator(node: SyntaxNode): SyntaxNode? {
        val parent = node.parent() ?: return null
        val declarator = when {
            parent.type() == "variable_declarator" &&
                parent.parent()?.childrenByField("declarator")?.size == 1 -> parent.parent()

            parent.type() != "variable_declarator" -> parent
            else -> null
        }
        return declarator?.takeIf { declaration ->
            declaration.type() in kinds.declarations &&
                getNameNode(declaration) === node
        }
    }

    override fun initializerOf(node: SyntaxNode, source: SourceFile): SyntaxNode? {
        // Only the name of a `variable_declarator` has an initializer; any other position returns
        // null.
        val declarator = node.parent()?.takeIf { it.type() == "variable_declarator" && node.fieldName() == "name" } ?: return null
        val declaration = declarator.parent() ?: return null
        // `int a = 1;` yields the `1` node, while `int a = 1, b = 2;` yields null, and `int a;`
        // yields whatever the missing `value` child gives.
        return if (declaration.childrenByField("declarator").size == 1) declarator.child("value") else null
    }

    /**
     * The modifiers text is split on spaces and newlines only, and a token must equal `private`
     * exactly.
     */
    override fun isPrivate(node: SyntaxNode, source: SourceFile): Boolean =
        node.childOfTypes("modifiers")?.let(source::textOf)?.split(' ',
            '\n')?.contains("private") == true

    /**
     * True exactly when a `static` token appears among the modifiers, split the same way as in
     * `isPrivate`.
     */
    override fun isMutating(node: SyntaxNode, source: SourceFile): Boolean =
        node.childOfTypes("modifiers")?.let(source::textOf)?.split(' ',
            '\n')?.contains("static") == true

    // Only the nearest four ancestors are checked for an enclosing import.
    override fun getImport(node: SyntaxNode): ImportUse? = generateSequence(node.parent()) { it.parent() }
        .take(4).firstOrNull { it.type() == "import_declaration" }
        ?.let { ImportUse(it, it, typeOnly = true) }

    /**
     * Removing one trailing semicolon before adding one means `foo()` and `foo();` both become
     * `foo();` inside the wrapper class and method.
     */
    override fun wrapSnippet(code: String): String =
        "class Probe { void probe() { ${code.removeSuffix(";")}; } }\n"

    /**
     * The declaration always uses `var` whatever `mutable` says, so ("n", "1", true) gives `var n
     * = 1;`.
     */
    override fun declareVariable(name: String, expression: String, mutable: Boolean): String =
        "var $name = $expression;"

    /**
     * A parameter without a known type is rendered as `Object`.
     */
    override fun renderParameter(spec: ParameterSpec): String =
        "${spec.type ?: "Object"} ${spec.name}"

    /**
     * With `private`, `static`, returns `int`, name `f`, parameter `int x` and expression `x + 1`,
     * the lines are `private static int f(int x) {`, one indented `return x + 1;`, and `}`.
     */
    override fun renderFunction(spec: FunctionSpec, indentUnit: String): List<String> {
        val modifiers = buildString {
            if (spec.private) append("private ")
            if (spec.static) append("static ")
        }
        val start = "$modifiers${spec.returns ?: "void"} ${spec.name}" +
            "(${spec.parameters.joinToString(", ") { renderParameter(it) }}) {"
        // An expression takes precedence; otherwise the body lines are used as given, with no
        // extra indent.
        val body = spec.expression?.let { listOf("${indentUnit}return $it;") } ?: spec.body
        return listOf(start) + body + "}"
    }

    /**
     * `onSelf` and `awaited` are ignored, so ("f", ["a", "b"]) gives `f(a, b)`.
     */
    override fun renderCall(name: String, arguments: List<String>, onSelf: Boolean, awaited: Boolean): String =
        "$name(${arguments.joinToString(", ")})"

    override fun describeParameter(spec: ParameterSpec): String =
        "${spec.type ?: "Object"} ${spec.name}"

    /**
     * `single()` throws when `values` is empty or holds more than one entry.
     */
    override fun renderReturn(values: List<String>): String? =
        "return ${values.single()};"

    override fun renderKeywordArgument(name: String, type: String): String? = null
    /**
     * Several types cannot be joined, so any list not of size one gives null.
     */
    override fun joinTypes(texts: List<String>): String? = texts.singleOrNull()

    /**
     * Several targets give null; with `declare` the text comes from `declareVariable`, otherwise
     * e.g. `x = y;`.
     */
    override fun renderAssignment(names: List<String>, expression: String, declare: Boolean, mutable: Boolean): String? =
        if (names.size != 1) null else if (declare) declareVariable(names[0], expression, mutable) else "${names[0]} = $expression;"
}
