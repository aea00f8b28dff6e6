package app.imports

import com.altatix.refactor.code.ArgumentNode
import com.altatix.refactor.code.ImportUse
import com.altatix.refactor.code.Kinds
import com.altatix.refactor.code.OuterName
import com.altatix.refactor.code.UseRole

/**
 * Defaults for the [ExtractAnalyzer] questions shared across grammars. Each concrete
 * language supplies its node-kind tables ([Kinds]) and inherits from here the structural
 * queries (call / name / parameter / body / return) and the conservative defaults.
 */
abstract class SyntaxRules(protected val kinds: Kinds) : ExtractAnalyzer {

    override fun isStatementList(node: SyntaxNode) = node.type() in kinds.statementLists
    override fun isScope(node: SyntaxNode) = node.type() in kinds.scopes
    override fun isHost(node: SyntaxNode) = node.type() in kinds.hosts
    override fun isTypeBody(node: SyntaxNode) = node.type() in kinds.typeBodies
    override fun isLoop(node: SyntaxNode) = node.type() in kinds.loops
    override fun isCall(node: SyntaxNode) = node.type() in kinds.calls
    override fun isFunction(node: SyntaxNode) = node.type() in kinds.functions

    override fun isExpression(node: SyntaxNode): Boolean {
        val type = node.type()
        // Unnamed, missing or excluded nodes never count, even when their type ends in
        // "expression" or "literal". The suffix checks cover kinds that the tables leave out.
        if (!node.isNamed() || type in kinds.notExpressions || node.isMissing()) return false
        return type in kinds.expressions || type in kinds.identifiers || type in kinds.atomic ||
            type.endsWith("expression") || type.endsWith("_expr") || type.endsWith("literal")
    }

    override fun isAtomic(node: SyntaxNode): Boolean =
        node.type() in kinds.atomic || node.type() in kinds.identifiers || node.type().endsWith("literal")

    override fun getCallee(node: SyntaxNode): SyntaxNode? {
        if (!isCall(node)) return null
        // Falls back to the first child when the call has neither a function nor a constructor
        // field.
        return node.childByField("function")
            ?: node.childByField("constructor")
            ?: node.children().firstOrNull()
    }

    override fun getArgumentsNode(node: SyntaxNode): SyntaxNode? = node.childByField("arguments")

    override fun collectArguments(call: SyntaxNode, file: SourceFile): List<ArgumentNode> {
        val arguments = getArgumentsNode(call)?.children().orEmpty()
        // Each argument serves as both node fields with no third value. Missing children are
        // dropped.
        return arguments.filter { !it.isMissing() }.map { ArgumentNode(it, it, null) }
    }

    override fun getNameNode(node: SyntaxNode): SyntaxNode? =
        node.childByField("name") ?: node.children().firstOrNull {
            it.type() in kinds.identifiers || it.type() == "type_identifier"
        }

    override fun findDeclarator(identifier: SyntaxNode): SyntaxNode? {
        val parent = identifier.parent() ?: return null
        // Matches only when the identifier is the very name node of its direct parent declaration,
        // compared by identity rather than by text.
        val declaration = parent.takeIf { it.type() in kinds.declarations && getNameNode(it) === identifier }
        return declaration?.let { climbWrappers(it) }
    }

    /** Climbs [start] while its parent is a wrapper node. */
    protected fun climbWrappers(start: SyntaxNode): SyntaxNode {
        var current = start
        while (true) {
            val parent = current.parent() ?: return current
            // Stops at the first parent that is not a wrapper, so the outermost wrapper in the
            // chain is returned.
            if (parent.type() in kinds.wrappers) current = parent else return current
        }
    }

    override fun unwrap(node: SyntaxNode): SyntaxNode {
        var current = node
        while (current.type() in kinds.wrappers) {
            // Descends through the last declaration or wrapper child. A wrapper with no such child
            // is returned as it is.
            current = current.children().lastOrNull {
                it.type() in kinds.declarations || it.type() in kinds.wrappers
            } ?: return current
        }
        return current
    }

    override fun getParameters(function: SyntaxNode): SyntaxNode? = function.childByField("parameters")

    override fun getParameterRange(function: SyntaxNode, file: SourceFile): IntRange? {
        val parameters = getParameters(function) ?: return null
        val start = file.startOf(parameters)
        val end = file.endOf(parameters)
        // The span must be at least two characters, bounded by parentheses. For "(a, b)" at
        // offsets 10 until 16, this gives 11 until 15, which is "a, b". For "()", it gives an
        // empty range.
        if (end - start < 2 || file.source[start] != '(' || file.source[end - 1] != ')') return null
        return (start + 1) until (end - 1)
    }

    override fun getBody(function: SyntaxNode): SyntaxNode? = function.childByField("body")

    override fun getReturnType(function: SyntaxNode): SyntaxNode? = function.childByField("return_type")

    override fun findReturnedExpression(function: SyntaxNode): SyntaxNode? {
        val body = getBody(function) ?: return null
        // An expression body is itself the returned value.
        if (isExpression(body)) return body
        // Only a body with exactly one non-missing statement yields a result; zero or several
        // statements give null.
        val statement = getStatements(body).filter { !it.isMissing() }.singleOrNull() ?: return null
        return getReturnExpression(statement)
    }

    /** The statements directly within [body]; inspects the first statement-list child or the body itself. */
    protected open fun getStatements(body: SyntaxNode): List<SyntaxNode> = when {
        isStatementList(body) -> body.children()
        else -> body.children().firstOrNull(::isStatementList)?.children() ?: body.children()
    }

    /** The expression of a `return_statement`, or null. */
    protected open fun getReturnExpression(node: SyntaxNode): SyntaxNode? =
        if (node.type() == "return_statement") node.children().firstOrNull(::isExpression) else null

    /**
     * With this default, NodeSearch.findOccurrences collects no declarations.
     */
    override fun isPrivate(declaration: SyntaxNode, file: SourceFile): Boolean = false

    override fun getIgnoredNames(region: SyntaxNode, file: SourceFile): Set<String> = emptySet()

    override fun getOuterNames(region: SyntaxNode, file: SourceFile): List<OuterName> = emptyList()

    override fun getConflictNames(destination: SyntaxNode, region: SyntaxNode, file: SourceFile): Set<String> =
        emptySet()

    override fun isExported(declarator: SyntaxNode, file: SourceFile): Boolean = false

    override fun getImport(node: SyntaxNode): ImportUse? = null

    /**
     * Missing nodes are treated as imports. The type is matched by substring, so any kind
     * containing "import" or "package" counts.
     */
    override fun isImportNode(node: SyntaxNode): Boolean =
        node.isMissing() || node.type().contains("import") || node.type().contains("package") ||
            node.type() == "use_declaration"

    override fun findEnclosingStatement(name: SyntaxNode): SyntaxNode? =
        generateSequence(name.parent()) { it.parent() }.takeWhile { !isScope(it) }
            .firstOrNull { it.parent()?.let(::isStatementList) == true }

    /** The nearest ancestor of [node] (within [maxLevels]) whose type is in [types]. */
    protected fun findAncestorIn(node: SyntaxNode, types: Set<String>, maxLevels: Int = 3): SyntaxNode? =
        generateSequence(node.parent()) { it.parent() }.take(maxLevels).firstOrNull { it.type() in types }

    override fun isMutating(name: SyntaxNode, file: SourceFile): Boolean = false

    override fun isSameBinding(destination: SyntaxNode, name: SyntaxNode): Boolean = false

    /** [snippet] wrapped into a whole file for [findDeclarationInSource]; none by default. */
    protected open fun wrapSnippet(snippet: String): String? = null

    /**
     * Throws if [extensions] is empty.
     */
    private fun getProbeName() = "probe." + extensions.first()

    override fun findDeclarationInSource(source: String, text: String): String? {
        val block = SnippetExtractor.extractFencedBlock(source) ?: return null
        val wrapped = wrapSnippet(SnippetExtractor.toLetBinding(block) ?: return null) ?: return null
        val file = SourceFile.create(getProbeName(), wrapped) ?: return null
        val queue = ArrayDeque(listOf(file.root))
        while (queue.isNotEmpty()) {
            // Children are pushed in order and popped from the end, so later siblings are visited
            // first. The match returned is not necessarily the first in source order.
            val node = queue.removeLast()
            if (node.type() in kinds.identifiers && file.textOf(node) == text &&
                roleOf(node, file) == UseRole.DECLARE
            ) return declaredNameOf(node, file)
            for (child in node.children()) queue.addLast(child)
        }
        return null
    }

    override val allowsMutable: Boolean get() = true

    /** The trimmed source between [before] and [after]. */
    protected fun textBetween(before: SyntaxNode, after: SyntaxNode, file: SourceFile): String =
        file.source.substring(file.endOf(before), file.startOf(after)).trim()

    /** Assignment operators record a write; compound `+=`-style operators read and write. */
    protected fun accessRoleOf(operator: String): UseRole = if (operator == "=" || operator == ":=") UseRole.WRITE else UseRole.READ_WRITE

    /** The text of [node], with any leading `:` removed, trimmed. */
    protected fun getKeyText(node: SyntaxNode, file: SourceFile): String = file.textOf(node).removePrefix(":").trim()

    override fun isBlockBoundary(node: SyntaxNode) = isStatementList(node) || isTypeBody(node)

    /** A statement, an assignment or a loop, the member that holds the code, or the parentheses a statement needs. */
    override fun isStatementBoundary(node: SyntaxNode) = node.type() in kinds.notExpressions || isHost(node) || isLoop(node) ||
        node.type() == "parenthesized_expression" && node.parent()?.let(::canLift) == false

    /** An assignment, an update like `x++`, or what holds an assignment's targets (Go's left list, Swift's target). */
    override fun isAssignment(node: SyntaxNode) = node.type().let {
        it.endsWith("assignment") || it.endsWith("assignment_expression") || it == "compound_assignment_expr" ||
            it == "assignment_statement" || it in UPDATES || it == "expression_list" && node.fieldName() == "left"
    }

    override fun assignedTo(node: SyntaxNode): SyntaxNode? =
        node.childByField("left") ?: node.childByField("target") ?: node.childByField("argument") ?: node.children().firstOrNull()

    /** A loop statement, or a statement made of one loop expression. */
    override fun hasLoopAround(statement: SyntaxNode) =
        isLoop(statement) || statement.children().singleOrNull()?.let(::isLoop) == true

    override fun runsOnce(node: SyntaxNode): Boolean {
        val parent = node.parent() ?: return false
        if (!isLoop(parent) && parent.type() != "range_clause" && parent.type() != "for_clause") return false
        // Kotlin's for has no field names: the part after the loop variable and before the body.
        return node.fieldName() in ONCE_FIELDS || (parent.type() == "for_statement" &&
            parent.children().any { it.type() == "variable_declaration" } &&
            node.type() != "variable_declaration" && node.type() != "control_structure_body")
    }

    /** Parentheses that a statement's syntax needs, as in Java's `if (x)`, stay; Python, Go, Rust and Swift need none. */
    override fun canLift(node: SyntaxNode) = language !in PARENTHESIZING || node.type() !in PARENTHESIZED_STATEMENTS

    override fun extractRefusal(name: String): String? = when {
        name.isEmpty() || name.first().isDigit() || !name.all { WordSearch.isIdentChar(it) && (it != '$' || language in DOLLAR) } ->
            "`$name` is not a name $title accepts."
        name in RESERVED[language].orEmpty() -> "`$name` is a reserved word in $title."
        else -> null
    }

    /**
     * [last] is the value [list] ends with, as a function body's tail expression without the
     * statement terminator (Rust): the region then hands that value back already.
     */
    override fun isSameBlock(last: SyntaxNode, list: SyntaxNode) =
        statementTerminator.isNotEmpty() && isExpression(last) && list.parent()?.let(::isHost) == true &&
            list.children().lastOrNull { !it.isComment() } === last

    override fun isAsync(function: SyntaxNode, file: SourceFile): Boolean {
        val body = getBody(function)
        val end = if (body != null) file.startOf(body) else file.endOf(function)
        // The parameters are left out: a parameter's type may be a suspend or async function.
        val parameters = getParameterRange(function, file)
        val header = if (parameters == null) file.source.substring(file.startOf(function), end)
        else file.source.substring(file.startOf(function), parameters.first) + " " + file.source.substring(parameters.last + 1, end)
        return Regex("\\b(async|suspend)\\b").containsMatchIn(header)
    }

    /** The name a declaring identifier declares. */
    private fun declaredNameOf(node: SyntaxNode, file: SourceFile): String = file.textOf(node)

    private companion object {
        val JS_RESERVED = setOf("break", "case", "catch", "class", "const", "continue", "default", "delete", "do",
            "else", "export", "extends", "false", "finally", "for", "function", "if", "import", "in", "instanceof",
            "let", "new", "null", "return", "super", "switch", "this", "throw", "true", "try", "typeof", "var", "void",
            "while", "yield", "await", "enum", "with", "debugger")
        val UPDATES = setOf("update_expression", "inc_statement", "dec_statement", "directly_assignable_expression")
        val DOLLAR = setOf("java", "typescript", "javascript")
        val ONCE_FIELDS = setOf("right", "value", "init", "initializer", "collection")
        val PARENTHESIZING = setOf("java", "cpp", "typescript", "javascript")
        val PARENTHESIZED_STATEMENTS = setOf("if_statement", "while_statement", "do_statement", "switch_statement",
            "switch_expression", "synchronized_statement", "with_statement")
        val RESERVED = mapOf(
            "java" to setOf("abstract", "boolean", "break", "byte", "case", "catch", "char", "class", "const", "continue",
                "default", "do", "double", "else", "enum", "extends", "final", "finally", "float", "for", "if", "implements",
                "import", "instanceof", "int", "interface", "long", "new", "package", "private", "protected", "public",
                "return", "short", "static", "super", "switch", "this", "throw", "throws", "try", "void", "while", "var",
                "true", "false", "null", "assert", "goto", "native", "strictfp", "synchronized", "transient", "volatile", "_"),
            "kotlin" to setOf("as", "break", "class", "continue", "do", "else", "false", "for", "fun", "if", "in",
                "interface", "is", "null", "object", "package", "return", "super", "this", "throw", "true", "try",
                "typealias", "typeof", "val", "var", "when", "while"),
            "python" to setOf("False", "None", "True", "and", "as", "assert", "async", "await", "break", "class",
                "continue", "def", "del", "elif", "else", "except", "finally", "for", "from", "global", "if", "import",
                "in", "is", "lambda", "nonlocal", "not", "or", "pass", "raise", "return", "try", "while", "with", "yield"),
            "go" to setOf("break", "case", "chan", "const", "continue", "default", "defer", "else", "fallthrough", "for",
                "func", "go", "goto", "if", "import", "interface", "map", "package", "range", "return", "select",
                "struct", "switch", "type", "var"),
            "rust" to setOf("as", "async", "await", "break", "const", "continue", "crate", "dyn", "else", "enum",
                "extern", "false", "fn", "for", "if", "impl", "in", "let", "loop", "match", "mod", "move", "mut", "pub",
                "ref", "return", "self", "Self", "static", "struct", "super", "trait", "true", "type", "unsafe", "use",
                "where", "while", "abstract", "become", "box", "do", "final", "macro", "override", "priv", "try", "typeof",
                "unsized", "virtual", "yield"),
            "swift" to setOf("as", "break", "case", "catch", "class", "continue", "default", "defer", "do", "else",
                "enum", "extension", "false", "for", "func", "guard", "if", "import", "in", "init", "is", "let", "nil",
                "protocol", "repeat", "return", "self", "struct", "super", "switch", "throw", "true", "try", "var",
                "where", "while", "associatedtype", "deinit", "fallthrough", "fileprivate", "inout", "internal", "operator",
                "precedencegroup", "private", "public", "rethrows", "static", "subscript", "throws", "typealias", "Any", "Self"),
            "cpp" to setOf("auto", "bool", "break", "case", "catch", "char", "class", "const", "continue", "default",
                "delete", "do", "double", "else", "enum", "false", "float", "for", "if", "int", "long", "namespace",
                "new", "nullptr", "private", "protected", "public", "return", "short", "sizeof", "static", "struct",
                "switch", "template", "this", "throw", "true", "try", "typedef", "union", "unsigned", "using", "virtual",
                "void", "while", "alignas", "alignof", "and", "asm", "char16_t", "char32_t", "co_await", "co_return",
                "co_yield", "concept", "const_cast", "constexpr", "decltype", "dynamic_cast", "explicit", "export", "extern",
                "friend", "goto", "inline", "mutable", "noexcept", "not", "operator", "or", "register", "reinterpret_cast",
                "requires", "signed", "static_assert", "static_cast", "thread_local", "typeid", "typename", "volatile",
                "wchar_t", "xor"),
            "typescript" to JS_RESERVED + setOf("implements", "interface", "package", "private", "protected", "public", "static"),
            "javascript" to JS_RESERVED,
        )
    }

}
