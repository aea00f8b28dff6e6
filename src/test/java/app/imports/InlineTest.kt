/*
 * Runs the inline command on small projects and checks what it reports at a position. That is
 * either a local with where it is read, where it is declared and the function around it, or a
 * function found at its declaration or at a call, or nothing.
 */
package app.imports

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InlineTest {
    private val python = """
        def helper(x):
            return x * 2


        def main():
            value = helper(3)
            other = value + 1
            # helper
            return other
    """.trimIndent() + "\n"

    @Test
    fun findsTheLocalAtTheCaret() {
        val root = project("a.py" to python)
        assertEquals(
            0 to "local `value` at 7:13, declared at 6:5, in function_definition at 5:1\n",
            run(root, "inline", "a.py", "7:13"),
        )
    }

    @Test
    fun aFunctionIsFoundOnItsDeclarationAndOnItsCalls() {
        val root = project(
            "a.py" to python,
            "A.kt" to "fun helper(x: Int): Int = x * 2\n\nfun main() {\n    val value = helper(3)\n}\n",
            "a.go" to "package main\n\nfunc helper(x int) int {\n\treturn x * 2\n}\n\nfunc main() {\n\tvalue := helper(3)\n\tprintln(value)\n}\n",
        )
        assertEquals("function `helper`, declared here\n", run(root, "inline", "a.py", "1:5").second)
        assertEquals("function `helper`, called here\n", run(root, "inline", "a.py", "6:13").second)
        assertEquals("function `helper`, declared here\n", run(root, "inline", "A.kt", "1:5").second)
        assertEquals("function `helper`, called here\n", run(root, "inline", "a.go", "8:11").second)
    }

    @Test
    fun localsNeedADeclarationWithAValue() {
        val root = project(
            "a.ts" to "function main() {\n    const value = 2;\n    let empty;\n    return value + empty;\n}\n",
            "A.java" to "class A {\n    void main() {\n        int value = 2;\n        int empty;\n        f(value, empty);\n    }\n}\n",
        )
        assertEquals("local `value` at 4:12, declared at 2:11, in function_declaration at 1:1\n", run(root, "inline", "a.ts", "4:12").second)
        // empty is declared without a value, so reading it at 4:20 offers nothing.
        assertEquals("Nothing to inline here.\n", run(root, "inline", "a.ts", "4:20").second)
        assertEquals("local `value` at 5:11, declared at 3:13, in method_declaration at 2:5\n", run(root, "inline", "A.java", "5:11").second)
        assertEquals("Nothing to inline here.\n", run(root, "inline", "A.java", "5:18").second)
    }

    @Test
    fun keywordsLiteralsAndCommentsGiveNothing() {
        val root = project("a.py" to python)
        // 5:1 is the keyword def, 6:20 the literal 3, and 8:7 the word helper inside the comment.
        for (position in listOf("5:1", "6:20", "8:7")) {
            assertEquals("Nothing to inline here.\n", run(root, "inline", "a.py", position).second, position)
        }
    }
}
