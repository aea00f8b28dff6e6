/*
 * Parses a small source in each supported language with the default settings' analyzer and checks
 * the answers the analyzer gives directly on the tree. These are the role of each use of x, which
 * nodes escape with break or return, the path from a function's name node back to the function,
 * and where Python assignments count as declarations.
 */
package app.imports

import com.altatix.refactor.code.Escape
import com.altatix.refactor.code.UseRole
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

/** The rules each language join gives on real parses. */
class LanguageRulesTest {
    private val settings = ProjectSettings.defaults()

    /**
     * Both lookups are forced with !!, so a path without an analyzer, or a source that yields no
     * file, fails the test here.
     */
    private fun parse(path: String, source: String): Pair<ExtractAnalyzer, SourceFile> =
        settings.analyzerFor(path)!! to SourceFile.create(path, source)!!

    /** A declaration of x, a plain write, a compound write and a read. */
    private val uses = mapOf(
        "a.java" to "class A { void f() { int x = 1; x = 2; x += 3; g(x); } }",
        "a.kt" to "fun f() {\n    var x = 1\n    x = 2\n    x += 3\n    g(x)\n}\n",
        "a.py" to "def f():\n    x = 1\n    x = 2\n    x += 3\n    g(x)\n",
        "a.go" to "package p\n\nfunc f() {\n\tx := 1\n\tx = 2\n\tx += 3\n\tg(x)\n}\n",
        "a.rs" to "fn f() {\n    let mut x = 1;\n    x = 2;\n    x += 3;\n    g(x);\n}\n",
        "a.swift" to "func f() {\n    var x = 1\n    x = 2\n    x += 3\n    g(x)\n}\n",
        "a.cpp" to "void f() {\n    int x = 1;\n    x = 2;\n    x += 3;\n    g(x);\n}\n",
        "a.ts" to "function f() {\n    let x = 1;\n    x = 2;\n    x += 3;\n    g(x);\n}\n",
        "a.js" to "function f() {\n    let x = 1;\n    x = 2;\n    x += 3;\n    g(x);\n}\n",
    )

    @Test
    fun roleOfTellsDeclarationsWritesAndReads() {
        for ((path, source) in uses) {
            val (analyzer, file) = parse(path, source)
            // Only leaf nodes spelled x are kept, in tree order, which follows the four
            // statements; a wrapping node with the same text is skipped.
            val roles = file.root.walk().filter { it.children.isEmpty() && file.textOf(it) == "x" }.map { analyzer.roleOf(it, file) }.toList()
            // Python declares with every plain assignment.
            val write = if (path == "a.py") UseRole.DECLARE else UseRole.WRITE
            assertEquals(listOf(UseRole.DECLARE, write, UseRole.READ_WRITE, UseRole.READ), roles, path)
        }
    }

    @Test
    fun escapeOfFindsBreakAndReturn() {
        val loops = mapOf(
            "a.java" to "class A { int f() { while (true) { break; } return 1; } }",
            "a.kt" to "fun f(): Int {\n    while (true) {\n        break\n    }\n    return 1\n}\n",
            "a.py" to "def f():\n    while True:\n        break\n    return 1\n",
            "a.go" to "package p\n\nfunc f() int {\n\tfor {\n\t\tbreak\n\t}\n\treturn 1\n}\n",
            "a.rs" to "fn f() -> i32 {\n    loop {\n        break;\n    }\n    return 1;\n}\n",
            "a.swift" to "func f() -> Int {\n    while true {\n        break\n    }\n    return 1\n}\n",
            "a.cpp" to "int f() {\n    while (true) {\n        break;\n    }\n    return 1;\n}\n",
            "a.ts" to "function f() {\n    while (true) {\n        break;\n    }\n    return 1;\n}\n",
            "a.js" to "function f() {\n    while (true) {\n        break;\n    }\n    return 1;\n}\n",
        )
        for ((path, source) in loops) {
            val (analyzer, file) = parse(path, source)
            // Only nodes for which escapeOf answers are kept; tree order puts the break inside the
            // loop before the final return.
            val escapes = file.root.walk().mapNotNull { analyzer.escapeOf(it, file) }.toList()
            assertEquals(listOf(Escape.BREAK, Escape.RETURN), escapes, path)
        }
    }

    @Test
    fun aFunctionsNameNodeLeadsBackToItsDeclaration() {
        for ((path, source) in uses) {
            val (analyzer, file) = parse(path, source)
            // This is the first function node in walk order: in the Java source the class A comes
            // first but is not a function, so the node is f.
            val function = file.root.walk().first { analyzer.isFunction(it) }
            val name = analyzer.getNameNode(function)!!
            assertEquals("f", file.textOf(name), path)
            // assertSame requires the very same node object, not an equal one.
            assertSame(function, analyzer.findDeclarator(name), path)
        }
    }

    @Test
    fun pythonAssignmentsDeclareOnlyAtModuleOrClassLevel() {
        val (analyzer, file) = parse("a.py", "limit = 1\n\nclass A:\n    size = 2\n\ndef f():\n    local = 3\n")
        val declared = file.root.walk().filter { it.type == "identifier" }
            .filter { analyzer.findDeclarator(it) != null }.map(file::textOf).toList()
        // local is assigned inside f yet has no declarator here, even though roleOf reports such
        // assignments as DECLARE.
        assertEquals(listOf("limit", "A", "size", "f"), declared)
    }
}
