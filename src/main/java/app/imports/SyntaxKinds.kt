package app.imports

object SyntaxKinds {

    /** Node kinds that declare names. */
    val declarationKinds: Set<String> = setOf(
        "class_parameter", "parameter", "variable_declaration",
        "property_declaration",
        "formal_parameter", "field_declaration",
        "local_variable_declaration", "variable_declarator",
        "constant_declaration",
        "required_parameter", "optional_parameter",
        "public_field_definition",
        "property_signature", "field_definition",
        "parameter_declaration", "var_spec", "const_spec", "short_var_declaration",
        "typed_parameter", "typed_default_parameter",
        "assignment",

        "let_declaration", "const_item", "static_item",
    )

    private val containerKinds: Set<String> = setOf(
        "statements", "source_file", "program", "module",
        "field_declaration_list", "function_value_parameters", "formal_parameters",
        "parameters", "parameter_list", "class_declaration",
        "function_declaration", "method_declaration",
    )

    private val identifierKinds: Set<String> = setOf(
        "identifier", "simple_identifier", "property_identifier", "field_identifier",
        "shorthand_property_identifier_pattern",
    )

    /** A body, block or container kind; the upward walk stops there. */
    private fun hasBody(node: SyntaxNode): Boolean =
        "body" in node.kind || "block" in node.kind || node.kind in containerKinds

    /**
     * Walks up at most six ancestors from [node], stopping at a body or container, for a
     * declaration whose declared names include some other than [node] that do not enclose it.
     * Returns that declaration with those names, or null when none is found.
     */
    fun findDeclaringScope(node: SyntaxNode): Pair<SyntaxNode, List<SyntaxNode>>? {
        var current: SyntaxNode? = node.parent
        var depth = 0
        // The walk stops after six ancestors or at the first body, block or container, so a name
        // is only tied to a declaration within its own statement or parameter list.
        while (current != null && depth < 6 && !hasBody(current)) {
            if (current.kind in declarationKinds) {
                val targets = declaredNames(current).filter {
                    // This drops the node itself and any name whose span covers it; for a node at
                    // 12..15, a name at 10..20 is dropped, while one at 16..20 is kept.
                    it !== node && (node.start() < it.start() || node.end() > it.end())
                }
                // The nearest qualifying declaration wins, and outer ones are never examined.
                if (targets.isNotEmpty()) return current to targets
            }
            current = current.parent
            depth++
        }
        return null
    }

    /**
     * The identifier nodes a declaration introduces: through its `declarator` children, else
     * the identifiers under its `name`, `pattern` or `left` fields, else through a nested
     * `variable_declaration` or `variable_declarator`, else its first identifier child that
     * has no field name.
     */
    fun declaredNames(node: SyntaxNode): List<SyntaxNode> {
        if (node.kind in identifierKinds) return listOf(node)
        val byDeclarator = node.childrenByField("declarator")
        if (byDeclarator.isNotEmpty()) {
            // Each declarator contributes its own names, so one statement declaring several
            // variables yields all of them.
            return byDeclarator.flatMap { declaredNames(it) }
        }

        val patternFields = listOf("name", "pattern", "left")
        val patternNames = patternFields.flatMap { node.childrenByField(it) }
            .flatMap { collectIdentifiers(it) }
        // All identifiers under the name, pattern and left fields are kept, so a destructuring
        // pattern yields several names.
        if (patternNames.isNotEmpty()) return patternNames

        val innerDeclaration = node.namedChildren().firstOrNull { it.kind in setOf("variable_declaration", "variable_declarator") }
        if (innerDeclaration != null) return declaredNames(innerDeclaration)
        val childIdentifier = node.namedChildren()
            .firstOrNull { it.kind in identifierKinds && it.fieldName() == null }
        return listOfNotNull(childIdentifier)
    }

    /** Identifier nodes at or below [node], at most two levels down, skipping type nodes. */
    private fun collectIdentifiers(node: SyntaxNode, depth: Int = 0): List<SyntaxNode> {
        if (node.kind in identifierKinds) return listOf(node)
        // Type subtrees are skipped so type names are not taken as declared names, and the depth
        // limit bounds descent into nested patterns.
        if (depth >= 2 || "type" in node.kind) return emptyList()
        return node.namedChildren().flatMap { collectIdentifiers(it, depth + 1) }
    }
}
