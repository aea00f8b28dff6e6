/*
 * Finds the syntax node at a position and classifies the identifier there as a parameter,
 * property, type, function, method or declared variable. It also builds a dotted qualified name
 * from the enclosing types and, for some kinds, the file's package. Parsing goes through
 * SourceFile, and node kinds are matched against the language's type and function kinds and
 * SyntaxKinds declaration kinds. Whenever nothing matches, it falls back to a plain SYMBOL
 * carrying the bare name.
 */
package app.imports

import com.altatix.refactor.target.SymbolDescription
import com.altatix.refactor.target.SymbolKind

/** Works out what symbol sits at a position (kind + qualified name). */
object SymbolDescriber {
    private val attributeKinds = setOf("attribute", "member_expression")
    private val parameterListKinds = setOf("parameters", "formal_parameters", "parameter_list", "lambda_parameters")
    private val fieldDeclKinds = setOf("field_declaration", "public_field_definition", "field_definition")

    fun describe(languageId: String, source: String, offset: Int, name: String): SymbolDescription {
        val description = SymbolDescription(SymbolKind.SYMBOL, name)
        val file = SourceFile.create(languageId, source) ?: return description
        val node = file.nodeAt(offset) ?: return description
        val language = file.language

        val parent = node.parent()
        // The parameter-list and member-access checks look only at the direct parent. They run
        // before the upward walk and take precedence over it.
        if (parent != null && parent.type() in parameterListKinds) {
            return SymbolDescription(SymbolKind.PARAMETER, name)
        }
        // Matches the member name in an access such as `self.count`. The name is qualified by the
        // nearest enclosing type declaration's name, not by the receiver expression.
        if (parent != null && parent.type() in attributeKinds &&
            parent.children().lastOrNull() === node && parent.children().size > 1
        ) {
            val receiver = parent.ancestors().firstOrNull { it.type() in language.types }
            val receiverName = receiver?.let { nameNodeOf(it) }?.let { file.textOf(it) }
            return SymbolDescription(
                SymbolKind.PROPERTY,
                listOfNotNull(receiverName, name).joinToString("."),
            )
        }

        var current: SyntaxNode? = node
        var depth = 0
        // Checks the node itself and at most five ancestors, and the first match wins. Each case
        // requires the declared name node to be the very node found at the offset, so a reference
        // that is not itself being declared stays SYMBOL.
        while (current != null && depth < 6) {
            val kind: SymbolKind? = when {
                current.type() in language.types && nameNodeOf(current) === node ->
                    classifyType(file, current, node)
                current.type() in language.functions && nameNodeOf(current) === node -> {
                    val inType = current.ancestors().firstOrNull {
                        it.type() in language.types || it.type() in language.functions
                    }?.let { it.type() in language.types } ?: false
                    // It is a METHOD when the first type-or-function node from ancestors() is a
                    // type.
                    if (inType) SymbolKind.METHOD else SymbolKind.FUNCTION
                }
                current.type() in SyntaxKinds.declarationKinds &&
                    SyntaxKinds.declaredNames(current).any { it === node } ->
                    classifyDeclaration(current, language.types, language.functions)
                else -> null
            }
            if (kind != null) {
                return SymbolDescription(kind, qualifiedName(file, current, name, kind))
            }
            current = current.parent()
            depth++
        }
        return description
    }

    /**
     * Uses the "name" field first. Failing that, it takes the first child whose kind ends in
     * "identifier", such as type_identifier.
     */
    private fun nameNodeOf(node: SyntaxNode): SyntaxNode? {
        val field = node.field("name")
        if (field != null) return field
        return node.children().firstOrNull { it.type().endsWith("identifier") }
    }

    /**
     * Keywords are runs of lowercase letters in the source between the declaration's start and its
     * name. For example, "public enum Color" gives {public, enum} and therefore ENUM. Keywords are
     * tested before the node kind.
     */
    private fun classifyType(file: SourceFile, node: SyntaxNode, otherThan: SyntaxNode): SymbolKind {
        val head = file.source.substring(file.startOf(node), file.startOf(otherThan))
        val words = Regex("[a-z]+").findAll(head).map { it.value }.toSet()
        val type = node.type()
        return when {
            "interface" in words || "protocol" in words -> SymbolKind.INTERFACE
            "enum" in words -> SymbolKind.ENUM
            "object" in words -> SymbolKind.OBJECT
            "struct" in words || "struct" in type -> SymbolKind.STRUCT
            "trait" in words || "trait" in type -> SymbolKind.TRAIT
            "interface" in type -> SymbolKind.INTERFACE
            "enum" in type -> SymbolKind.ENUM
            "object" in type -> SymbolKind.OBJECT
            "type_spec" == type || "alias" in type -> SymbolKind.TYPE
            else -> SymbolKind.CLASS
        }
    }

    private fun classifyDeclaration(
        node: SyntaxNode,
        types: Set<String>,
        functions: Set<String>,
    ): SymbolKind {
        // A class_parameter with no enclosing type or function becomes PROPERTY. Other parameter
        // kinds are always PARAMETER.
        if ("parameter" in node.type() && node.type() != "class_parameter") {
            return SymbolKind.PARAMETER
        }
        val owner = node.ancestors().firstOrNull {
            it.type() in types || it.type() in functions
        } ?: return if (node.type() == "class_parameter") SymbolKind.PROPERTY else SymbolKind.VARIABLE
        // A declaration whose nearest owner is a function is a local variable. Inside a type, a
        // field-declaration kind on the node or its parent gives FIELD, and anything else gives
        // PROPERTY.
        if (owner.type() in functions) return SymbolKind.VARIABLE
        val isField = node.type() in fieldDeclKinds || node.parent()?.type() in fieldDeclKinds
        if (!isField) return SymbolKind.PROPERTY
        return SymbolKind.FIELD
    }

    private fun qualifiedName(file: SourceFile, node: SyntaxNode, name: String, kind: SymbolKind): String {
        // Variables and parameters stay unqualified. Other kinds are prefixed by the names of all
        // enclosing types, outermost first, for example Outer.Inner.run. Enclosing types without a
        // name node are skipped, and the package is added only when kind.type holds.
        if (kind == SymbolKind.VARIABLE || kind == SymbolKind.PARAMETER) return name
        val outer = node.ancestors().filter { file.language.types.contains(it.type()) }
            .mapNotNull { nameText(file, it) }
            .toList().asReversed()
        val packageName = if (kind.type) listOfNotNull(packageName(file)) else emptyList()
        return (packageName + outer + name).joinToString(".")
    }

    private fun nameText(file: SourceFile, node: SyntaxNode): String? {
        val nameNode = nameNodeOf(node) ?: return null
        return file.textOf(nameNode)
    }

    private fun packageName(file: SourceFile): String? {
        // Searches only the root's direct children. The name is the first child that is neither
        // the package keyword nor a comment, so "package a . b;" yields "a.b".
        val declaration = file.root.children().firstOrNull {
            it.type() == "package_declaration" ||
                it.type() == "package_header" ||
                it.type() == "package_clause"
        } ?: return null
        val nameNode = declaration.children().firstOrNull {
            it.type() != "package" && !it.isComment()
        } ?: return null
        // Drop all whitespace and a trailing semicolon from the package name.
        val name = file.textOf(nameNode).replace(Regex("\\s+"), "").removeSuffix(";")
        return name.ifEmpty { null }
    }
}
