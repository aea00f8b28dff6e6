package app.imports

import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.Kinds
import com.altatix.refactor.code.ParameterNode
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.code.UseRole

/**
 * C++ support. Declarators and qualified names don't fit fixed node kinds,
 * so those hooks walk the tree directly.
 */
open class CppLanguage : SyntaxRules(
    kinds = Kinds(
        setOf("compound_statement"),
        setOf("function_definition", "lambda_expression"),
        setOf("function_definition"),
        setOf("field_declaration_list"),
        setOf("for_statement", "for_range_loop", "while_statement", "do_statement"),
        setOf("call_expression"),
        setOf("identifier", "field_identifier"),
        setOf(
            "string_literal", "raw_string_literal", "number_literal", "char_literal", "true",
            "false",
            "null", "nullptr", "this", "qualified_identifier",
            "initializer_list",
            "template_function",
        ),
        setOf(
            "expression_statement", "assignment_expression", "update_expression", "return_statement",
            "break_statement", "continue_statement", "compound_statement",
        ),
        setOf(
            "call_expression", "field_expression", "subscript_expression", "parenthesized_expression",
            "this", "string_literal", "raw_string_literal", "number_literal", "char_literal",
            "true", "false", "null", "nullptr", "qualified_identifier",
        ),
        setOf(
            "function_definition", "declaration", "field_declaration", "class_specifier",
            "struct_specifier", "enum_specifier", "union_specifier", "type_definition",
            "alias_declaration",
        ),
        functions = setOf("function_definition"),
    ),
) {
    override val language = "cpp"
    override val title = "C++"
    override val extensions = setOf("cpp", "cc", "cxx", "c++", "h", "hpp", "hh", "hxx", "h++", "ipp", "tpp")
    override val statementTerminator = ";"
    override val typed = true
    override val allowsMutable = true

    /** Does the node carry a parameter list (a function, not a variable)? */
    override fun isFunction(node: SyntaxNode): Boolean =
        node.type == "function_definition" || findFunctionDeclarator(node) != null

    override fun getCallee(node: SyntaxNode): SyntaxNode? {
        if (!isCall(node)) return null
        val fn = node.child("function") ?: return null
        // `obj.size()` and `max<int>(a, b)` also reduce to the bare name. The whole node is kept
        // when the expected child is missing.
        return when (fn.type) {
            // `std::size` -> keep just the `size`,
            // removing the namespace part.
            "qualified_identifier" -> fn.child("name") ?: fn
            "field_expression" -> fn.child("field") ?: fn
            "template_function" -> fn.child("name") ?: fn
            else -> fn
        }
    }

    /**
     * Decide whether this identifier touches the storage its name denotes,
     * and if so how; null when it is not a use (labels, type and namespace
     * names, member selectors, ...).
     */
    override fun roleOf(node: SyntaxNode, file: SourceFile): UseRole? {
        if (node.type != "identifier" && node.type != "field_identifier")
            return null
        // A parentless identifier is treated as a plain read.
        val p = node.parent ?: return UseRole.READ
        val role = node.role
        return when (p.type) {
            // Not a use of storage at all.
            "goto_statement", "union_specifier", "alias_declaration", "qualified_identifier",
            "field_designator", "enum_specifier", "preproc_include", "labeled_statement",
            "class_specifier", "function_declarator", "preproc_def", "scoped_identifier",
            "struct_specifier", "using_declaration", "namespace_definition" -> null
            // A member selector - the object (before `.`) is the use, not this.
            "field_expression" -> if (role == "field") null else UseRole.READ
            "update_expression" -> UseRole.READ_WRITE
            "assignment_expression" -> {
                // The operator decides the role, so `=` and compound forms like `+=` can differ.
                // Without a `right` child, the identifier itself is passed.
                if (role != "left") UseRole.READ
                else accessRoleOf(textBetween(node, p.child("right") ?: node, file))
            }
            // A `declarator` child is the name being declared.
            "declaration", "init_declarator", "parameter_declaration",
            "optional_parameter_declaration", "for_range_loop" -> {
                if (role != "declarator") UseRole.READ
                else UseRole.DECLARE
            }
            // Skip nested pointer/reference/array declarators to reach what declares the name.
            "pointer_declarator", "reference_declarator", "array_declarator" -> {
                // Climbs past every nested pointer, reference or array declarator. For `int **p`,
                // `p` sits under two pointer_declarators, and the declaration above them is the
                // owner.
                val owner = generateSequence(p.parent) { it.parent }
                    .firstOrNull {
                        it.type != "pointer_declarator" &&
                            it.type != "reference_declarator" &&
                            it.type != "array_declarator"
                    }
                // Only these owners make the name a declaration. Any other owner returns null, as
                // does a chain that reaches the root. That includes field_declaration and
                // function_declarator.
                if (owner?.type in setOf(
                        "init_declarator", "declaration", "parameter_declaration",
                        "optional_parameter_declaration", "for_range_loop",
                    )
                ) UseRole.DECLARE else null
            }
            else -> UseRole.READ
        }
    }

    /** The name node introduced by a declaration or definition. */
    override fun getNameNode(node: SyntaxNode): SyntaxNode? {
        // Select the declarator of declarations, definitions and fields.
        val declarator = when (node.type) {
            in setOf(
                "declaration",
                "function_definition",
                "field_declaration", // struct/union/class fields
            ) ->
                node.child("declarator")

            else -> return super.getNameNode(node)
        }
        // Unwrap the declarator down to the declared name.
        return declarator?.let(::findDeclaredIdentifier)
    }

    /** The nearest enclosing declaration, if it is the one that declares [identifier]. */
    override fun findDeclarator(identifier: SyntaxNode): SyntaxNode? =
        generateSequence(identifier.parent) { it.parent }.take(5)
            .firstOrNull { it.type in kinds.declarations }
            ?.takeIf { getNameNode(it) === identifier }

    override fun getParameters(definition: SyntaxNode): SyntaxNode? =
        findFunctionDeclarator(definition)?.child("parameters")

    override fun getParameters(definition: SyntaxNode, file: SourceFile): List<ParameterNode> =
        getParameters(definition)?.children.orEmpty()
            .filter { it.type == "parameter_declaration" || it.type == "optional_parameter_declaration" }
            .mapNotNull { param ->
                val declarator = param.child("declarator") ?: return@mapNotNull null
                // Unnamed parameters such as `void f(int)` have no declarator, so they are
                // skipped.
                val name = findDeclaredIdentifier(declarator) ?: return@mapNotNull null
                ParameterNode(param, name, extractTypeText(param, name, file), param.child("default_value"))
            }

    override fun getReturnType(definition: SyntaxNode): SyntaxNode? =
        definition.child("type")

    /** The written type of the variable or parameter named by [identifier]; null when it is deduced. */
    override fun declaredTypeOf(identifier: SyntaxNode, file: SourceFile): String? {
        // Searches at most four ancestors. A name nested deeper than that yields null.
        val declaration = generateSequence(identifier.parent) { it.parent }.take(4)
            .firstOrNull {
                it.type == "declaration" ||
                    it.type == "parameter_declaration" ||
                    it.type == "optional_parameter_declaration" ||
                    it.type == "for_range_loop"
            } ?: return null
        val type = declaration.child("type") ?: return null
        // `const auto` is deduced too.
        val text = file.textOf(type)?.trim() ?: return null
        // Only the exact texts `auto` and `const auto` count as deduced. `auto&`, `auto*` and
        // `const auto&` are returned as written.
        return text.takeUnless { it == "auto" || it == "const auto" }
    }

    /** True for a `static` declaration or one inside an anonymous namespace. */
    override fun isPrivate(definition: SyntaxNode, file: SourceFile): Boolean {
        return definition.children.any {
            // Compares the exact specifier text, so only `static` matches.
            it.type == "storage_class_specifier" && file.textOf(it) == "static"
        } || generateSequence(definition.parent) { it.parent }.any {
            // Any unnamed namespace among the ancestors counts, however far up it is.
            it.type == "namespace_definition" && it.child("name") == null
        }
    }

    /** True for a `static` declaration. */
    override fun isMutating(definition: SyntaxNode, file: SourceFile): Boolean =
        definition.children.any {
            it.type == "storage_class_specifier" && file.textOf(it) == "static"
        }

    override fun isImportNode(node: SyntaxNode): Boolean =
        node.hasError ||
            node.type == "preproc_include" ||
            node.type == "preproc_call" ||
            node.type == "using_declaration"

    override fun initializerOf(identifier: SyntaxNode, file: SourceFile): SyntaxNode? {
        // Looks at no more than three ancestors for the init_declarator.
        val init = generateSequence(identifier.parent) { it.parent }.take(3)
            .firstOrNull { it.type == "init_declarator" } ?: return null
        val decl = init.child("declarator") ?: return null
        // Rejects identifiers that only appear inside the initializer. In `int a = b;`, `b` finds
        // the same init_declarator but is not its declared name.
        if (findDeclaredIdentifier(decl) !== identifier) return null
        return init.child("value")
    }

    /** Wraps a statement in a probe function so it parses as a statement. */
    override fun wrapSnippet(raw: String): String =
        "void __probe__() {\n${raw.removeSuffix(";")};\n}\n"

    /**
     * `typed` selects a mutable `auto` binding. Otherwise the binding is `const auto`.
     */
    override fun declareVariable(name: String, value: String, mutable: Boolean): String =
        if (mutable) "auto $name = $value;"
        else "const auto $name = $value;"

    override fun renderFunction(spec: FunctionSpec, pad: String): List<String> =
        buildString {
            // A free function that is private gets `static`, giving it internal linkage.
            if (spec.static || (spec.private && !spec.method)) append("static ")
            append(spec.returns ?: "void").append(' ').append(spec.name)
            append('(').append(spec.parameters.joinToString(", ", transform = ::renderParameter))
            append(')')
        }.let { head ->
            val body = spec.expression?.let { listOf("${pad}return $it;") }
                ?: spec.body
            // An expression body becomes a single padded `return` line. Otherwise the body lines
            // are used unchanged.
            listOf("$head {") + body + "}"
        }

    override fun renderCall(callee: String, arguments: List<String>, onSelf: Boolean, awaited: Boolean): String {
        val call = "$callee(${arguments.joinToString(", ")})"
        // `onSelf` has no effect on the rendered C++ call.
        return if (awaited) "co_await $call" else call
    }

    /**
     * single() throws unless there is exactly one argument.
     */
    override fun renderReturn(arguments: List<String>): String =
        "return ${arguments.single()};"

    override fun renderKeywordArgument(name: String, type: String): String? =
        null

    /**
     * Renders a single `name = value;` binding, or a declaration when
     * [special] is set; null for more than one binding.
     */
    override fun renderAssignment(bindings: List<String>, value: String, declare: Boolean, mutable: Boolean): String? =
        when {
            // Several bindings, such as a structured binding, cannot be rendered here, so the
            // result is null.
            bindings.size != 1 -> null
            declare -> declareVariable(bindings[0], value, mutable)
            else -> "${bindings[0]} = $value;"
        }

    override fun joinTypes(values: List<String>): String? =
        values.singleOrNull()

    /**
     * A parameter with no type is written as `auto`.
     */
    override fun renderParameter(spec: ParameterSpec): String =
        "${spec.type ?: "auto"} ${spec.name}"

    override fun formatName(type: String): String =
        " -> $type"

    private fun findFunctionDeclarator(definition: SyntaxNode): SyntaxNode? {
        var decl = definition.child("declarator") ?: return null
        // Pointer and reference return types wrap the function_declarator. For `int* f()`, it is
        // found one level down. More than six levels returns null.
        repeat(6) {
            if (decl.type == "function_declarator") return decl
            decl = decl.child("declarator") ?: return null
        }
        return null
    }

    /** Unwrap `name`, `Class::name`, `~name`, `operator+`. */
    private fun findDeclaredIdentifier(declarator: SyntaxNode): SyntaxNode? {
        var node = declarator
        // Bounded to eight unwrapping steps. Deeper chains, or a node with neither `declarator`
        // nor `name`, give null. `Foo::~Foo` goes qualified_identifier, then `name`, then
        // destructor_name.
        repeat(8) {
            node = when (node.type) {
                "identifier", "destructor_name", "operator_name", "field_identifier" ->
                    return node
                "qualified_identifier" -> node.child("name") ?: return null
                else -> node.child("declarator") ?: node.child("name") ?: return null
            }
        }
        return null
    }

    /**
     * The written type is the text between the start of the declaration and
     * its name, so `const` and `*`/`&` are kept; falls back to the `type` field.
     */
    private fun extractTypeText(definition: SyntaxNode, name: SyntaxNode, file: SourceFile): String? {
        val start = file.startOf(definition)
        val end = file.startOf(name)
        // When the name does not start after the declaration, there is no prefix to slice, so the
        // `type` field's text is used instead. For `const int* p`, the slice gives `const int*`.
        if (end <= start) return definition.child("type")?.let(file::textOf)
        return file.source.substring(start, end).trim().takeIf { it.isNotEmpty() }
    }

    override fun escapeOf(node: SyntaxNode, file: SourceFile): Escape? = when (node.type) {
        "return_statement", "co_return_statement" -> Escape.RETURN
        "co_await_expression" -> Escape.AWAIT
        "co_yield_statement" -> Escape.YIELD
        "break_statement" -> Escape.BREAK
        "continue_statement" -> Escape.CONTINUE
        "this" -> Escape.SELF
        else -> null
    }
}
