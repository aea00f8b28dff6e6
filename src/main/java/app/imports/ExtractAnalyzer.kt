/*
 * Declares what each language must supply to the extract refactorings. It has predicates that
 * classify syntax nodes, and accessors that pull callees, names, parameters, bodies and return
 * types out of them. It has name and flow queries over a region, and renderers that turn specs
 * back into source text. Most members take the node together with its source file, because the
 * answer depends on the text. A render method returns null when the language cannot write the
 * requested form, and callers turn that null into a refusal. The members with defaults let a
 * language leave out features it does not have.
 */
package app.imports

import com.altatix.refactor.code.ArgumentNode
import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.FunctionSpec
import com.altatix.refactor.code.ImportUse
import com.altatix.refactor.code.OuterName
import com.altatix.refactor.code.ParameterNode
import com.altatix.refactor.code.ParameterSpec
import com.altatix.refactor.code.UseRole

/**
 * What the refactorings ask of a language: how its syntax tree reads, and how it writes the code
 * they produce. [SyntaxRules] answers the structural questions; each language answers the rest.
 */
interface ExtractAnalyzer {
    /** The grammar id. */
    val language: String
    val title: String
    val extensions: Set<String>
    /**
     * Appended after a rendered call to make it a statement. It may be empty; the variable
     * extraction then uses a semicolon when it puts a declaration on the same line.
     */
    val statementTerminator: String
    /**
     * When true, the extract-method plan warns about any parameter or return value that has no
     * written type.
     */
    val typed: Boolean

    /** The language may declare a changeable variable. */
    val allowsMutable: Boolean

    /** Code may reach names by strings at run time. */
    val dynamic: Boolean get() = false

    /**
     * The nearest statement list bounds the search for repeated copies of an extracted expression.
     */
    fun isStatementList(node: SyntaxNode): Boolean
    /**
     * Used to place the new function. With no declaring function and no scope above the region,
     * the function goes before its host rather than after it.
     */
    fun isScope(node: SyntaxNode): Boolean
    fun isHost(node: SyntaxNode): Boolean
    fun isTypeBody(node: SyntaxNode): Boolean
    fun isLoop(node: SyntaxNode): Boolean
    fun isCall(node: SyntaxNode): Boolean
    fun isFunction(node: SyntaxNode): Boolean
    fun isExpression(node: SyntaxNode): Boolean
    fun isAtomic(node: SyntaxNode): Boolean

    /** A statement list or a type body. */
    fun isBlockBoundary(node: SyntaxNode): Boolean

    /** A statement or assignment, or the member that holds the code. */
    fun isStatementBoundary(node: SyntaxNode): Boolean
    fun isAssignment(node: SyntaxNode): Boolean
    fun assignedTo(node: SyntaxNode): SyntaxNode?

    fun getCallee(node: SyntaxNode): SyntaxNode?
    fun getArgumentsNode(node: SyntaxNode): SyntaxNode?
    fun collectArguments(call: SyntaxNode, file: SourceFile): List<ArgumentNode>
    fun getNameNode(node: SyntaxNode): SyntaxNode?
    fun findDeclarator(identifier: SyntaxNode): SyntaxNode?
    fun unwrap(node: SyntaxNode): SyntaxNode
    /**
     * Two overloads: one returns the parameters node itself, and the other returns the parameters
     * parsed into nodes using the file's text.
     */
    fun getParameters(function: SyntaxNode): SyntaxNode?
    fun getParameters(function: SyntaxNode, file: SourceFile): List<ParameterNode>
    fun getParameterRange(function: SyntaxNode, file: SourceFile): IntRange?
    fun getBody(function: SyntaxNode): SyntaxNode?
    fun getReturnType(function: SyntaxNode): SyntaxNode?
    fun findReturnedExpression(function: SyntaxNode): SyntaxNode?
    fun isPrivate(declaration: SyntaxNode, file: SourceFile): Boolean
    fun getIgnoredNames(region: SyntaxNode, file: SourceFile): Set<String>
    fun getOuterNames(region: SyntaxNode, file: SourceFile): List<OuterName>
    fun getConflictNames(destination: SyntaxNode, region: SyntaxNode, file: SourceFile): Set<String>
    fun isExported(declarator: SyntaxNode, file: SourceFile): Boolean
    fun getImport(node: SyntaxNode): ImportUse?
    fun isImportNode(node: SyntaxNode): Boolean
    fun findEnclosingStatement(name: SyntaxNode): SyntaxNode?
    fun isMutating(name: SyntaxNode, file: SourceFile): Boolean
    fun isSameBinding(destination: SyntaxNode, name: SyntaxNode): Boolean
    fun findDeclarationInSource(source: String, text: String): String?
    fun supportsNestedFunctions(): Boolean = false

    fun roleOf(node: SyntaxNode, file: SourceFile): UseRole?
    fun escapeOf(node: SyntaxNode, file: SourceFile): Escape?
    fun declaredTypeOf(name: SyntaxNode, file: SourceFile): String?
    fun initializerOf(name: SyntaxNode, file: SourceFile): SyntaxNode?

    /** The statement declares a loop around the code in it. */
    fun hasLoopAround(statement: SyntaxNode): Boolean

    /** A part of a loop that runs once, like a for-in's iterable. */
    fun runsOnce(node: SyntaxNode): Boolean

    /** A bare name may stand in place of a parenthesized expression under [node]. */
    fun canLift(node: SyntaxNode): Boolean

    /** Why [name] can't be declared, or null. */
    fun extractRefusal(name: String): String?

    /** [last] is the last statement of [list]. */
    fun isSameBlock(last: SyntaxNode, list: SyntaxNode): Boolean

    /** The function is declared `async` or `suspend`. */
    fun isAsync(function: SyntaxNode, file: SourceFile): Boolean

    /**
     * The variable form calls this with the name x and an empty value, then shows the text before
     * " x" as the changeable keyword in its toggle label.
     */
    fun declareVariable(name: String, value: String, mutable: Boolean): String
    fun renderFunction(spec: FunctionSpec, indent: String): List<String>
    /**
     * Called once with awaited true and once with false, and the two results compared, to learn
     * whether the language writes anything at an awaited call.
     */
    fun renderCall(name: String, arguments: List<String>, onSelf: Boolean, awaited: Boolean): String
    /**
     * Null means the values cannot be returned together, and callers then refuse the extraction.
     */
    fun renderReturn(values: List<String>): String?
    fun renderAssignment(targets: List<String>, value: String, declare: Boolean, mutable: Boolean): String?

    /** Several types as one return type; null when the language can't return them together. */
    fun joinTypes(types: List<String>): String?
    fun renderParameter(spec: ParameterSpec): String

    /** A parameter as a form shows it. */
    fun describeParameter(spec: ParameterSpec): String = renderParameter(spec)

    /** The return-type suffix of a signature (" -> T"). */
    fun formatName(type: String): String? = null
    fun renderKeywordArgument(name: String, value: String): String?

    /** The line that declares [names] as outer ones with [keyword] (`global a, b`). */
    fun outerNameLine(keyword: String, names: List<String>): String? = null
}
