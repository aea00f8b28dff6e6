/*
 * Gives the generic SyntaxRules base its TypeScript answers. The Kinds sets passed to the
 * constructor group the grammar's node types. The query overrides mostly take a name node and
 * decide what it means from its parent's type and its own field name: whether it declares, reads
 * or writes, its annotated type, its initializer, its parameters, or its import. The render
 * overrides work the other way, turning FunctionSpec, ParameterSpec and plain strings into
 * TypeScript text. The typed flag decides whether annotations and `private` appear, and several
 * values are always joined as a bracketed list.
 */
package app.imports

import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.ImportUse
import com.altatix.refactor.code.Kinds
import com.altatix.refactor.code.ParameterNode
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.code.UseRole

/** TypeScript language support. */
open class TypeScriptSupport : SyntaxRules(
    // Node kinds of the TypeScript grammar.
    Kinds(
        setOf("statement_block", "program", "class_static_block"),
        setOf("function_declaration", "function_expression", "function", "arrow_function",
            "method_definition", "generator_function_declaration", "generator_function"),
        setOf("function_declaration", "method_definition", "generator_function_declaration"),
        setOf("class_body"),
        setOf("for_statement", "for_in_statement", "while_statement", "do_statement"),
        setOf("call_expression", "new_expression"),
        setOf("identifier", "shorthand_property_identifier"),
        setOf("string", "template_string", "number", "true", "false", "null", "undefined", "this",
            "array", "object", "arrow_function", "function_expression", "regex"),
        setOf("expression_statement", "assignment_expression", "augmented_assignment_expression",
            "update_expression", "sequence_expression"),
        setOf("call_expression", "member_expression", "subscript_expression", "parenthesized_expression",
            "this", "string", "template_string", "number", "true", "false", "null", "undefined", "array",
            "non_null_expression", "new_expression"),
        setOf("function_declaration", "generator_function_declaration", "class_declaration",
            "abstract_class_declaration", "interface_declaration", "type_alias_declaration", "enum_declaration",
            "lexical_declaration", "variable_declaration", "method_definition", "public_field_definition"),
        setOf("export_statement"),
        setOf("function_declaration", "generator_function_declaration", "method_definition"),
    )
) {
    override val language = "typescript"
    override val title = "TypeScript"
    override val extensions = setOf("ts", "tsx", "mts", "cts")
    override val statementTerminator = ""
    // renderFunction and renderParameter read this flag, so type annotations and `private` are
    // emitted only while it is true.
    override val typed = true
    override val dynamic = false

    // The role comes from the parent's type plus the identifier's field name. In `a = b`, a is
    // WRITE and b is READ. In `x += 1`, x is READ_WRITE. A null result means the identifier is not
    // a value use at all.
    override fun roleOf(node: SyntaxNode, file: SourceFile): UseRole? = when (node.type) {
        !in kinds.identifiers -> null
        "shorthand_property_identifier" -> UseRole.READ // one node is both key and value
        else -> {
            // A parentless identifier has no context to refine it, so it is treated as a plain
            // read.
            val parent = node.parent ?: return UseRole.READ
            val field = node.fieldName
            when (parent.type) {
                "variable_declarator" -> if (field == "name") UseRole.DECLARE else UseRole.READ
                "required_parameter", "optional_parameter" -> if (field == "pattern") UseRole.DECLARE else UseRole.READ
                "pair_pattern" -> if (field == "value") UseRole.DECLARE else null // `{ key: new }` — only `new` binds
                "object_pattern", "array_pattern", "rest_pattern", "formal_parameters", "catch_clause" -> UseRole.DECLARE
                "arrow_function" -> if (field == "parameter") UseRole.DECLARE else UseRole.READ
                "assignment_pattern" -> if (field == "left") UseRole.DECLARE else UseRole.READ
                "assignment_expression" -> if (field == "left") UseRole.WRITE else UseRole.READ
                "augmented_assignment_expression" -> if (field == "left") UseRole.READ_WRITE else UseRole.READ
                "update_expression" -> UseRole.READ_WRITE // ++x / x++
                "for_in_statement" -> if (field == "left") UseRole.DECLARE else UseRole.READ
                // Declaration names bind a type or function, not a local value.
                "class_declaration", "abstract_class_declaration", "function_declaration",
                "generator_function_declaration", "function_expression" -> if (field == "name") null else UseRole.READ
                // `{ x as renamed }` and `{ default as handler }` introduce new names; label targets are not
                // value references either.
                "import_clause", "namespace_import", "import_specifier", "export_specifier",
                "namespace_export", "labeled_statement", "break_statement", "continue_statement",
                "jsx_attribute", "jsx_opening_element", "jsx_closing_element", "jsx_self_closing_element" -> null
                else -> UseRole.READ
            }
        }
    }

    // Maps each node type that leaves the normal flow, or refers to the enclosing object, to its
    // Escape kind; every other type gives null.
    override fun escapeOf(node: SyntaxNode, file: SourceFile) = when (node.type) {
        "return_statement" -> Escape.RETURN
        "break_statement" -> Escape.BREAK
        "continue_statement" -> Escape.CONTINUE
        "await_expression" -> Escape.AWAIT
        "yield_expression" -> Escape.YIELD
        "this", "super" -> Escape.SELF
        else -> null
    }

    // For `let a = 1, b = 2` only the first declarator's name, a, is returned.
    override fun getNameNode(node: SyntaxNode): SyntaxNode? = when (node.type) {
        "variable_declaration", "lexical_declaration" ->
            node.childOfType("variable_declarator")?.childByField("name")
        "export_statement" -> unwrap(node).takeIf { it !== node }?.let(::getNameNode)
        else -> node.childByField("name")
    }

    // Maps a name back to the declaration it names, but only if getNameNode of that declaration
    // returns this very node.
    override fun findDeclarator(name: SyntaxNode): SyntaxNode? {
        val parent = name.parent ?: return null
        // A declarator only stands for its declaration when it is the only one in it.
        val declaration = if (parent.type == "variable_declarator") {
            // In `let a = 1, b = 2` the grandparent holds two declarators, so it yields null and
            // neither name maps to the declaration.
            parent.parent?.takeIf { outer -> outer.children.count { it.type == "variable_declarator" } == 1 }
        } else {
            parent
        }
        // The type must be in the declarations set as well. The identity test rejects names that
        // sit in the right parent without being its name field.
        return declaration
            ?.takeIf { kinds.declarations.contains(it.type) && getNameNode(it) === name }
            ?.let { climbWrappers(it) }
    }

    // Reads the children of the parameter list node found by the one-argument getParameters.
    // Punctuation and any unlisted child type fall to the else branch and are dropped.
    override fun getParameters(node: SyntaxNode, file: SourceFile): List<ParameterNode> {
        return (getParameters(node)?.children ?: emptyList()).mapNotNull { param ->
            when (param.type) {
                "identifier" -> ParameterNode(param, param, null, null)
                "required_parameter", "optional_parameter" -> {
                    // A destructured parameter such as `{ b }: T` has a non-identifier pattern, so
                    // it yields no ParameterNode at all.
                    val pattern = param.childByField("pattern")?.takeIf { it.type == "identifier" }
                        ?: return@mapNotNull null
                    // Holds the whole parameter node, its name, the type text (null without an
                    // annotation) and the default value node.
                    ParameterNode(param, pattern,
                        param.childByField("type")?.let { getKeyText(it, file) },
                        param.childByField("value"))
                }
                "assignment_pattern" -> {
                    // For `c = 1`, left gives the name c and right the default 1. No type is
                    // recorded for this form.
                    val name = param.childByField("left") ?: return@mapNotNull null
                    ParameterNode(param, name, null, param.childByField("right"))
                }
                else -> null
            }
        }
    }

    override fun getReturnType(node: SyntaxNode) = node.childByField("return_type")

    override fun declaredTypeOf(node: SyntaxNode, file: SourceFile): String? {
        // Only the name of an annotated declarator or parameter yields a type. Unannotated ones,
        // the value and every other parent give null.
        val parent = node.parent?.takeIf { node.fieldName != "value" } ?: return null
        // For `let n: T = v` asked about n, the parent is the declarator, so the text of its type
        // node comes back via getKeyText.
        return when (parent.type) {
            "variable_declarator", "required_parameter", "optional_parameter" ->
                parent.childByField("type")?.let { getKeyText(it, file) }
            else -> null
        }
    }

    // Returns the value node only when asked about a declarator's name. A value node itself, `let
    // a;`, or a declaration with several declarators all give null.
    override fun initializerOf(node: SyntaxNode, file: SourceFile): SyntaxNode? {
        val parent = node.parent ?: return null
        if (parent.type != "variable_declarator" || node.fieldName != "name") return null
        // Only a declaration with a single declarator.
        if (parent.parent?.children?.count { it.type == "variable_declarator" } != 1) return null
        return parent.childByField("value")
    }

    // The order of checks matters. Exported nodes are never private, even at top level. Other
    // top-level nodes count as private. Anything deeper needs an explicit `private` modifier.
    override fun isPrivate(node: SyntaxNode, file: SourceFile): Boolean {
        if (node.type == "export_statement" || node.parent?.type == "export_statement") return false
        if (node.parent?.type == "program") return true // module global
        return node.children.any {
            it.type == "accessibility_modifier" && file.textOf(it) == "private"
        }
    }

    // Only the words before the name count, split on whitespace. `@log(a) static async run(a)`
    // gives ["@log(a)", "static", "async", ""].
    override fun isMutating(node: SyntaxNode, file: SourceFile): Boolean =
        file.source.substring(file.startOf(node), file.startOf(node.child("name") ?: node)).split(Regex("\\s+")).contains("static")

    // Wraps a snippet in a function body.
    override fun wrapSnippet(code: String) = "function probe() {\n$code\n}\n"

    override fun supportsNestedFunctions() = true

    // Finds the import statement that a named import's identifier belongs to, and reports whether
    // removing this binding would leave the statement empty.
    override fun getImport(node: SyntaxNode): ImportUse? {
        val specifier = node.parent?.takeIf { it.type == "import_specifier" } ?: return null
        // Searches only the specifier's parent and the two ancestors above it.
        val statement = generateSequence(specifier.parent) { it.parent }.take(3)
            .firstOrNull { it.type == "import_statement" } ?: return null
        // Counts the specifiers that are siblings of this one inside the braces.
        val specifiers = specifier.parent?.children?.count { it.type == "import_specifier" } ?: 1
        // A default or namespace import keeps the statement alive.
        val hasOtherBindings = statement.childOfType("import_clause")?.children?.any {
            it.type == "identifier" || it.type == "namespace_import"
        } == true
        // `import { a } from "m"` gives true. `import d, { a } from "m"` and `import { a, b } from
        // "m"` both give false.
        return ImportUse(statement, specifier, specifiers == 1 && !hasOtherBindings)
    }

    // ("n", "0", true) gives "let n = 0". No terminator is appended.
    override fun declareVariable(name: String, value: String, isMutable: Boolean) =
        (if (isMutable) "let" else "const") + " $name = $value"

    // Returns the header line ending in " {", then the body lines, then "}". A method that is
    // private, static and async, named run with parameter a: string and returns Promise<void>,
    // gives "private static async run(a: string): Promise<void> {".
    override fun renderFunction(spec: FunctionSpec, indent: String) = buildList {
        add(buildString {
            if (spec.method && spec.private && typed) append("private ")
            if (spec.method && spec.static) append("static ")
            if (spec.async) append("async ")
            // Only a non-method gets the `function` keyword. `private` and `static` are applied to
            // methods only.
            if (!spec.method) append("function ")
            append(spec.name).append('(')
                .append(spec.parameters.joinToString(", ", transform = this@TypeScriptSupport::renderParameter)).append(')')
            if (typed) spec.returns?.let { append(": ").append(it) }
        } + " {")
        // A single expression replaces the body with one indented return line. Otherwise the body
        // lines are copied exactly as given, and the indent is not applied to them.
        addAll(spec.expression?.let { listOf("${indent}return $it") } ?: spec.body)
        add("}")
    }

    override fun renderCall(name: String, arguments: List<String>, onThis: Boolean, isAsync: Boolean): String {
        val call = (if (onThis) "this." else "") + name + "(" + arguments.joinToString(", ") + ")"
        // With onThis and isAsync, ("f", ["a", "b"]) gives "await this.f(a, b)".
        return if (isAsync) "await $call" else call
    }

    // One value is returned as is, while ["a", "b"] gives "return [a, b]". An empty list gives
    // "return []".
    override fun renderReturn(returns: List<String>) = "return ${returns.singleOrNull() ?: returns.joinToString(", ", "[", "]")}"

    override fun renderAssignment(assignees: List<String>, expression: String, declare: Boolean, isMutable: Boolean): String {
        val target = assignees.singleOrNull() ?: assignees.joinToString(", ", "[", "]")
        // Several assignees become an array pattern, so a declaration renders as "const [a, b] =
        // f()".
        return if (declare) declareVariable(target, expression, isMutable) else "$target = $expression"
    }

    // ["number", "string"] becomes the tuple text "[number, string]", matching the array form used
    // by returns and assignments.
    override fun joinTypes(targets: List<String>) = targets.singleOrNull() ?: targets.joinToString(", ", "[", "]")

    // ("a", "number") gives "a: number". A missing type, or typed being false, leaves just the
    // name.
    override fun renderParameter(spec: ParameterSpec) =
        if (typed && spec.type != null) "${spec.name}: ${spec.type}" else spec.name

    // Gives null for every input, so this class never renders keyword arguments.
    override fun renderKeywordArgument(expression: String, type: String): String? = null
}
