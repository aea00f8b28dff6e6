/*
 * Adapts a generic refactoring engine to Swift by mapping Swift parse-tree node type names into
 * kind sets and answering structural queries about calls, arguments, parameters, identifier roles
 * and control escapes. The query methods take a SyntaxNode together with its SourceFile, and read
 * text through textOf and endOf wherever a node's type alone is not enough. Several readers build
 * on getNameNode, including findDeclarator and getParameterRange. The render methods work in the
 * other direction and produce Swift source strings for extracted functions, calls, returns,
 * assignments and parameters.
 */
package app.imports

import com.altatix.refactor.code.ArgumentNode
import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.Kinds
import com.altatix.refactor.code.ParameterNode
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.code.UseRole

/**
 * A node type may sit in several sets at once; for example, function_declaration counts as a
 * scope, a host, a declaration and a function.
 */
class SwiftLanguage :
  SyntaxRules(
    kinds = Kinds(
      statementLists = setOf(
        "statements"
      ),
      scopes = setOf(
        "function_declaration",
        "lambda_literal",
        "init_declaration"
      ),
      hosts = setOf(
        "function_declaration",
        "init_declaration"
      ),
      typeBodies = setOf(
        "class_body",
        "protocol_body",
        "enum_class_body"
      ),
      loops = setOf(
        "for_statement",
        "while_statement",
        "repeat_while_statement"
      ),
      calls = setOf(
        "call_expression"
      ),
      identifiers = setOf(
        "simple_identifier"
      ),
      declarations = setOf(
        "function_declaration",
        "class_declaration",
        "protocol_declaration",
        "property_declaration",
        "typealias_declaration"
      ),
      atomic = setOf(
        "lambda_literal",
        "array_literal",
        "dictionary_literal",
        "boolean_literal",
        "line_string_literal",
        "multi_line_string_literal",
        "tuple_expression"
      ),
      notExpressions = setOf(
        "directly_assignable_expression"
      ),
      expressions = setOf(
        "call_expression",
        "navigation_expression",
        "self_expression",
        "tuple_expression",
        "line_string_literal",
        "array_literal",
        "dictionary_literal",
        "boolean_literal"
      ),
      functions = setOf(
        "function_declaration"
      )
    )
  ) {
  override val language: String = "swift"

  override val title: String = "Swift"

  override val extensions: Set<String> = setOf("swift")

  // Swift needs no semicolons, so generated statements get no terminator.
  override val statementTerminator: String = ""

  override val typed: Boolean = true

  override val dynamic: Boolean = false

  override val allowsMutable: Boolean = true

  // For a call node, the callee is its first child that is not the call_suffix; any node that is
  // not a call gives null.
  override fun getCallee(node: SyntaxNode): SyntaxNode? = node.takeIf { isCall(it) }?.children?.firstOrNull { it.type != "call_suffix" }

  override fun getArgumentsNode(node: SyntaxNode): SyntaxNode? = node.findChild("call_suffix")?.findChild("value_arguments")

  override fun collectArguments(
    node: SyntaxNode,
    source: SourceFile
  ): List<ArgumentNode> {
    // A call without a call_suffix has no argument list and no trailing closure, so it yields no
    // arguments.
    val suffix = node.findChild("call_suffix") ?: return emptyList()
    // The "value" field is preferred, with the last child as a fallback; for `f(x: 1)` the keyword
    // is "x" and the value is `1`.
    val arguments = suffix.findChild("value_arguments")?.children.orEmpty()
      .filter { it.type == "value_argument" }
      .mapNotNull { argument ->
        val expression = argument.childByField("value") ?: argument.children.lastOrNull() ?: return@mapNotNull null
        ArgumentNode(
          node = argument,
          value = expression,
          keyword = argument.childByField("name")?.let(source::textOf)
        )
      }
    // Trailing closure written after the argument list
    val trailing = suffix.children.firstOrNull { it.type == "lambda_literal" }?.let { ArgumentNode(it, it, null, true) }
    // The trailing closure always comes last, so `f(a) { ... }` yields two arguments, and only the
    // second is flagged by the fourth constructor argument.
    return arguments + listOfNotNull(trailing)
  }

  override fun roleOf(
    node: SyntaxNode,
    source: SourceFile
  ): UseRole? {
    // Only simple_identifier nodes can carry a role; every other node gives null.
    if (node.type != "simple_identifier") return null
    val parent = node.parent ?: return UseRole.READ
    // The null group covers argument labels, imports, type names, function names and member
    // suffixes, which are not variable uses.
    return when (parent.type) {
      "value_argument_label",
      "identifier",
      "import_declaration",
      "type_identifier",
      "function_declaration",
      "navigation_suffix" -> null
      "pattern" -> if (node.fieldName == "bound_identifier") UseRole.DECLARE else UseRole.READ
      "directly_assignable_expression" -> {
        // Inside an assignment, the text between the target and the result holds the operator, and
        // accessRoleOf picks the role from it; outside an assignment, the target counts as a plain
        // write.
        val assignment = parent.parent
        val result = assignment?.childByField("result")
        if (assignment?.type == "assignment" && result != null) accessRoleOf(textBetween(parent, result, source)) else UseRole.WRITE
      }
      "lambda_parameter",
      "parameter" -> when (node.fieldName) {
        "name" -> UseRole.DECLARE
        "external_name" -> null
        else -> UseRole.READ
      }
      else -> UseRole.READ
    }
  }

  override fun escapeOf(
    node: SyntaxNode,
    source: SourceFile
  ): Escape? {
    return when (node.type) {
      "super_expression", "self_expression" -> Escape.SELF
      "await_expression" -> Escape.AWAIT
      "control_transfer_statement" -> {
        // One node type covers several jumps, so the leading keyword decides the escape; any other
        // leading word gives null.
        val text = source.textOf(node)
        when {
          text.startsWith("return") -> Escape.RETURN
          text.startsWith("break") -> Escape.BREAK
          text.startsWith("continue") -> Escape.CONTINUE
          else -> null
        }
      }
      else -> null
    }
  }

  override fun getNameNode(declaration: SyntaxNode): SyntaxNode? {
    // A property's name sits in its pattern's bound_identifier, so `let count = 0` yields `count`.
    if (declaration.type == "property_declaration") return declaration.findChild("pattern")?.childByField("bound_identifier")
    // The "name" field is used only when it is an identifier or type identifier; otherwise the
    // first such child is used.
    return declaration.childByField("name")?.takeIf { it.type == "simple_identifier" || it.type == "type_identifier" }
      ?: declaration.children.firstOrNull { it.type == "simple_identifier" || it.type == "type_identifier" }
  }

  // The identity check (===) ensures that only the declared name itself, and no other identifier
  // inside the declaration, maps back to its declarator.
  override fun findDeclarator(identifier: SyntaxNode): SyntaxNode? = identifier.parent?.takeIf { it.type == "pattern" }?.parent?.takeIf { it.type in kinds.declarations && getNameNode(it) === identifier }
    ?: identifier.parent?.takeIf { it.type in kinds.declarations && getNameNode(it) === identifier }

  // An empty function_body has no statements child, so the body node itself is returned.
  override fun getBody(method: SyntaxNode): SyntaxNode? = method.findChild("function_body")?.let { body ->
    body.findChild("statements") ?: body
  }

  // Parameters are direct children of the declaration with no wrapping node, so the list overload
  // below reads them instead.
  override fun getParameters(method: SyntaxNode): SyntaxNode? = null

  // The type is the first child whose node type ends in "type", the label comes from
  // "external_name", and parameters without a simple_identifier name are dropped.
  override fun getParameters(
    node: SyntaxNode,
    source: SourceFile
  ): List<ParameterNode> = node.children.filter { it.type == "parameter" }.mapNotNull { parameter ->
    val name = parameter.childrenByField("name").firstOrNull { it.type == "simple_identifier" } ?: return@mapNotNull null
    ParameterNode(
      parameter,
      name,
      parameter.children.firstOrNull { it.type.endsWith("type") }?.let(source::textOf),
      null,
      parameter.childByField("external_name")?.let(source::textOf)
    )
  }

  override fun getParameterRange(
    method: SyntaxNode,
    source: SourceFile
  ): IntRange? {
    val name = getNameNode(method) ?: return null
    val text = source.source
    val open = text.indexOf('(', source.endOf(name))
    if (open < 0) return null
    // The search for ')' starts after the last parameter, so parentheses inside parameter types
    // are skipped; for `func f(a: Int)` the range covers `a: Int`.
    val closeStart = method.children.lastOrNull { it.type == "parameter" }?.let(source::endOf) ?: (open + 1)
    val close = text.indexOf(')', closeStart)
    if (close < 0) return null
    return (open + 1) until close
  }

  override fun getReturnType(method: SyntaxNode): SyntaxNode? {
    // With no parameters, indexOfLast gives -1, so the search starts at the first child; the last
    // type-like child before the body is the return type.
    val parameters = method.children.indexOfLast { it.type == "parameter" }
    val body = method.children.indexOfFirst { it.type == "function_body" }
    val end = if (body >= 0) body else method.children.size

    return method.children.subList(parameters + 1, end).lastOrNull { it.type.endsWith("type") }
  }

  override fun declaredTypeOf(
    declarator: SyntaxNode,
    source: SourceFile
  ): String? {
    val parent = declarator.parent ?: return null
    // A property's type comes from its type_annotation and a parameter's type from its first
    // type-like child; any other parent gives null.
    if (parent.type == "pattern") return parent.parent?.findChild("type_annotation")?.let { getKeyText(it, source) }
    if (parent.type == "parameter") return parent.children.firstOrNull { it.type.endsWith("type") }?.let(source::textOf)
    return null
  }

  // The modifiers text is split on spaces, and either private or fileprivate counts as private.
  override fun isPrivate(
    declaration: SyntaxNode,
    source: SourceFile
  ): Boolean = declaration.findChild("modifiers")?.let(source::textOf)?.split(' ')?.any { it == "private" || it == "fileprivate" } ?: false

  // Wraps a snippet in a function so it parses as a statement list
  override fun wrapSnippet(input: String): String = "func probe() {\n$input\n}\n"

  override fun initializerOf(
    property: SyntaxNode,
    source: SourceFile
  ): SyntaxNode? {
    // Only an identifier directly under a property_declaration's pattern has an initializer, read
    // from the "value" field.
    val pattern = property.parent?.takeIf { it.type == "pattern" } ?: return null
    return pattern.parent?.takeIf { it.type == "property_declaration" }?.childByField("value")
  }

  // Only control_transfer_statement nodes qualify, and the first child accepted by isExpression is
  // returned.
  override fun getReturnExpression(function: SyntaxNode): SyntaxNode? = function.takeIf { it.type == "control_transfer_statement" }?.children?.firstOrNull { isExpression(it) }

  // The body must hold exactly one non-missing statement, so `{ return a + b }` yields `a + b`
  // while a two-statement body yields null.
  override fun findReturnedExpression(method: SyntaxNode): SyntaxNode? = getBody(method)?.children?.filter { !it.isMissing() }?.singleOrNull()?.let { getReturnExpression(it) }

  override fun declareVariable(
    name: String,
    expression: String,
    isMutable: Boolean
  ): String = if (isMutable) "var $name = $expression" else "let $name = $expression"

  // Parameters without a label get "_", so callers pass them positionally, matching renderCall,
  // which writes no labels; an expression body becomes a single indented return line.
  override fun renderFunction(
    spec: FunctionSpec,
    indent: String
  ): List<String> = buildList {
    add(
      buildString {
        if (spec.private) append("private ")
        append("func ").append(spec.name)
          .append('(')
          .append(spec.parameters.joinToString(", ") { renderParameter(it.copy(label = it.label ?: "_")) })
          .append(')')
        if (spec.async) append(" async")
        spec.returns?.let { append(" -> ").append(it) }
        append(" {")
      }
    )
    addAll(
      spec.expression?.let { listOf("${indent}return $it") } ?: spec.body
    )
    add("}")
  }

  // Several values become a tuple, so ["a", "b"] gives "return (a, b)" and an empty list gives
  // "return ()".
  override fun renderReturn(values: List<String>): String = "return ${values.singleOrNull() ?: values.joinToString(", ", "(", ")")}"

  override fun renderCall(
    name: String,
    arguments: List<String>,
    onSelf: Boolean,
    awaited: Boolean
  ): String {
    val call = "$name(${arguments.joinToString(", ")})"
    // When awaited is set, the whole call is prefixed with "await".
    return if (awaited) "await $call" else call
  }

  // Types are joined the same way, so ["Int", "String"] gives "(Int, String)".
  override fun joinTypes(values: List<String>): String = values.singleOrNull() ?: values.joinToString(", ", "(", ")")

  override fun renderAssignment(
    targets: List<String>,
    value: String,
    isDeclaration: Boolean,
    isMutable: Boolean
  ): String {
    // Several targets form a tuple pattern, such as `let (a, b) = value`.
    val target = targets.singleOrNull() ?: targets.joinToString(", ", "(", ")")
    return if (isDeclaration) {
      declareVariable(target, value, isMutable)
    } else {
      "$target = $value"
    }
  }

  override fun renderParameter(spec: ParameterSpec): String = buildString {
    // A label is written only when it differs from the name, so label "_" gives `_ x: Int`; a
    // missing type falls back to Any.
    if (spec.label != null && spec.label != spec.name) append(spec.label).append(' ')
    append(spec.name)
      .append(": ")
      .append(spec.type ?: "Any")
  }

  // Produces the return-type suffix, so "Int" becomes " -> Int".
  override fun formatName(type: String): String = " -> ${type}"

  override fun renderKeywordArgument(
    name: String,
    type: String
  ): String = "$name: $type"
}
