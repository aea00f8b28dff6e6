/*
 * Checks extract variable two ways: through the command-line entry, by exit code and printed text,
 * and in process through Marked, which resolves one in-memory file, builds a plan at a marked
 * selection, applies it with chosen field values and splices the edits back into the text. The
 * tests pin the candidates at a selection, how each language declares the variable, which places
 * are replaced, suggested and refused names, and warnings. Each helper call builds a new plan, so
 * several result() calls on one Marked are independent runs.
 */
package app.imports

import com.altatix.refactor.form.FormField
import com.altatix.refactor.operation.CodeSpot
import com.altatix.refactor.operation.Outcome
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File

class ExtractVariableTest {

    /** A file whose text marks the selection with « and »; «» is a caret. */
    private class Marked(val name: String, marked: String) {
        val text = marked.replace("«", "").replace("»", "")
        /**
         * Offsets are into the unmarked text: nothing before « is removed, so its index is the
         * start, while » sits one further right than it would in text. For "x = «a + 1»" the start
         * is 4 and the end 9, just past a + 1; «» gives a caret, start equal to end. Each marker
         * must appear once, « first.
         */
        val spot = CodeSpot(marked.indexOf('«'), marked.indexOf('»') - 1)
        /**
         * The store holds only this file, under the same name resolvePath is given; the !! fails
         * construction if that resolves to null.
         */
        val store = TextStore("/none", mapOf(name to text))
        val ctx = ContextResolver(store).resolvePath(name)!!

        fun plan() = runBlocking { ExtractVariableOperation().buildPlan(ctx, spot, EditorSession("/none", store)) }

        /**
         * Choices map field ids to values; fields left out keep the plan's defaults, which in
         * these tests name the variable value and replace every matching place.
         */
        fun apply(vararg choices: Pair<String, String>) = runBlocking { plan().apply(FieldValues(choices.toMap())) }

        fun applied(outcome: Outcome): String {
            val result = StringBuilder(text)
            // Edits for other files are dropped and the rest are applied from the highest start
            // down, so a replacement never shifts offsets still to be used: with edits at 10 and
            // 30, the one at 30 goes first.
            outcome.contributions.flatMap { it.changesByFile[name].orEmpty() }.sortedByDescending { it.range.start }
                .forEach { result.replace(it.range.start, it.range.end, it.newText) }
            return result.toString()
        }

        fun result(vararg choices: Pair<String, String>) = applied(apply(*choices))
    }

    private fun candidates(file: Marked) = ExtractCandidates.findCandidates(file.ctx, file.spot).map(file.ctx::textOf)

    @Test
    fun `extract variable runs from the start on files in the project folder`() {
        val root = project(
            "Shop.java" to "class Shop {\n    int total(Order order) {\n        int sum = order.getPrice() * 2;\n        return sum;\n    }\n}\n",
        )
        val (code, out) = run(root, "extract-variable", "Shop.java", "3:19", "3:35", "name=price")
        assertEquals(0, code, out)
        assertTrue("        var price = order.getPrice();\n        int sum = price * 2;\n" in out, out)
        assertEquals(2 to "Select an expression to extract: a value, a call or a calculation.\n", run(root, "extract-variable", "Shop.java", "2:5", "2:8"))
    }

    @Test
    fun `offers name the innermost expression at the selection, a call rather than its callee`() {
        val root = project("a.py" to "def f(order):\n    return order.get_price() * 2\n")
        // Column 18 is the g of get_price; the offer names the whole call, not the callee
        // order.get_price.
        val (code, out) = run(root, "offers", "a.py", "2:18", "2:18")
        assertEquals(0, code)
        assertTrue("Extract `order.get_price()` as a variable\n" in out, out)
        val none = run(root, "offers", "a.py", "1:1", "1:4").second
        assertFalse("as a variable" in none, none)
    }

    @Test
    fun `the start gives the usage for missing arguments and its own message for a missing file`() {
        val root = project("a.py" to "x = 1\n")
        // One position where two are needed gives exit 1 and the usage; an unknown file gives exit
        // 2.
        val (code, out) = run(root, "offers", "a.py", "1:1")
        assertEquals(1, code)
        assertTrue(out.startsWith("usage:"), out)
        assertEquals(2 to "`Nope.py` is not a source file refactoring can read.\n", run(root, "offers", "Nope.py", "1:1", "1:1"))
    }

    @Test
    fun `candidates run innermost first, the exact selection in front, and stop at statements`() {
        // The caret sits just before a: the innermost candidate is a, the enclosing expressions
        // follow, and the statement val q is left out.
        assertEquals(listOf("a", "a * 2", "(a * 2)", "(a * 2) + 1"),
            candidates(Marked("a.kt", "fun f(a: Int) {\n    val q = («»a * 2) + 1\n}\n")))
        // An exact selection comes first, and nothing inside it is offered.
        assertEquals(listOf("(a * 2)", "(a * 2) + 1"), candidates(Marked("a.kt", "fun f(a: Int) {\n    val q = «(a * 2)» + 1\n}\n")))
        // Neither a written place, a loop, the parentheses a statement needs nor a statement's whole expression
        // is offered.
        assertEquals(listOf("shop"), candidates(Marked("a.go", "package a\n\nfunc f() {\n\tsh«»op.total += 1\n}\n")))
        assertEquals(listOf("shop"), candidates(Marked("a.swift", "func f() {\n    sh«»op.total = 1\n}\n")))
        assertEquals(listOf("shop"), candidates(Marked("a.ts", "function f() {\n    sh«»op.count++;\n}\n")))
        assertEquals(listOf("shop.open()"), candidates(Marked("a.rs", "fn f() {\n    while shop.open«»() {}\n}\n")))
        assertEquals(listOf("x", "x.ok()"), candidates(Marked("a.ts", "function f(x) {\n    while («»x.ok()) {}\n}\n")))
        assertEquals(listOf("a", "a + 1"), candidates(Marked("A.java", "class A {\n    void f(int a) {\n        g(«»a + 1);\n    }\n}\n")))
    }

    @Test
    fun `places written the same way are all replaced, or only the selected one`() {
        // The later (a+1) differs in spacing and sits in parentheses, yet by default it is
        // replaced too, parentheses included.
        val file = Marked("a.go", "package a\n\nfunc f(a int) int {\n\tx := «a + 1»\n\treturn x * (a+1)\n}\n")
        assertEquals("package a\n\nfunc f(a int) int {\n\tvalue := a + 1\n\tx := value\n\treturn x * value\n}\n", file.result())
        assertEquals("package a\n\nfunc f(a int) int {\n\tvalue := a + 1\n\tx := value\n\treturn x * (a+1)\n}\n",
            file.result("all" to "false"))
        // Only a is selected here; expression=1 picks the second candidate, a + 1, so the index
        // counts from 0.
        assertEquals("package a\n\nfunc f(a int) int {\n\tvalue := a + 1\n\tx := value\n\treturn x * (a+1)\n}\n",
            Marked("a.go", "package a\n\nfunc f(a int) int {\n\tx := «a» + 1\n\treturn x * (a+1)\n}\n")
                .result("expression" to "1", "all" to "false"))
    }

    @Test
    fun `parentheses are dropped with the expression unless the statement needs them`() {
        // The selection fills the parentheses, so they go with the expression; Java's while keeps
        // its own parentheses, giving while (open).
        assertEquals("def f(a):\n    value = a * 2\n    return value + 1\n",
            Marked("a.py", "def f(a):\n    return («a * 2») + 1\n").result())
        assertEquals("func f(a: Int) -> Int {\n    let value = a * 2\n    return value + 1\n}\n",
            Marked("a.swift", "func f(a: Int) -> Int {\n    return («a * 2») + 1\n}\n").result())
        assertEquals("class A {\n    void f(Shop s) {\n        var open = s.isOpen();\n        while (open) {}\n    }\n}\n",
            Marked("A.java", "class A {\n    void f(Shop s) {\n        while («s.isOpen()») {}\n    }\n}\n").result())
    }

    @Test
    fun `each language declares the variable its own way, above the statement`() {
        // Each case gives the declaration line for the default choice and, second, the line with
        // mutable=true, or null where no mutable field is offered.
        val cases = listOf(
            Triple("A.java", "class A {\n  int f(int a) {\n    return «a + 1»;\n  }\n}\n", listOf("    var value = a + 1;", null)),
            Triple("a.kt", "fun f(a: Int): Int {\n    return «a + 1»\n}\n", listOf("    val value = a + 1", "    var value = a + 1")),
            Triple("a.py", "def f(a):\n    return «a + 1»\n", listOf("    value = a + 1", null)),
            Triple("a.go", "package a\n\nfunc f(a int) int {\n\treturn «a + 1»\n}\n", listOf("\tvalue := a + 1", null)),
            Triple("a.rs", "fn f(a: i32) -> i32 {\n    «a + 1»\n}\n", listOf("    let value = a + 1;", "    let mut value = a + 1;")),
            Triple("a.swift", "func f(a: Int) -> Int {\n    return «a + 1»\n}\n", listOf("    let value = a + 1", "    var value = a + 1")),
            Triple("a.cpp", "int f(int a) {\n    return «a + 1»;\n}\n", listOf("    const auto value = a + 1;", "    auto value = a + 1;")),
            Triple("a.ts", "function f(a: number) {\n    return «a + 1»;\n}\n", listOf("    const value = a + 1", "    let value = a + 1")),
            Triple("a.js", "function f(a) {\n    return «a + 1»;\n}\n", listOf("    const value = a + 1", "    let value = a + 1")),
        )
        for ((name, source, declarations) in cases) {
            val file = Marked(name, source)
            val (fixed, changeable) = declarations
            val line = file.ctx.lineNumber(file.spot.start) - 1
            assertEquals(fixed, file.result().lines()[line], name)
            // Trimming the indent, return and a semicolon leaves the bare variable, so a Rust tail
            // expression compares the same as a return.
            assertEquals("value", file.result().lines()[line + 1].trim().removePrefix("return ").trimEnd(';'), name)
            assertEquals(changeable != null, file.plan().fields().any { it.id == "mutable" }, name)
            if (changeable != null) assertEquals(changeable, file.result("mutable" to "true").lines()[line], name)
        }
    }

    @Test
    fun `a statement sharing its line gets the declaration in front, with one terminator`() {
        assertEquals("fun f(a: Int) {\n    val p = 1; val value = a * 2; val q = value\n}\n",
            Marked("a.kt", "fun f(a: Int) {\n    val p = 1; val q = «a * 2»\n}\n").result())
        assertEquals("void f(int a) {\n    int p = 1; const auto value = a * 2; int q = value;\n}\n",
            Marked("a.cpp", "void f(int a) {\n    int p = 1; int q = «a * 2»;\n}\n").result())
    }

    @Test
    fun `names are suggested from what the expression ends in, and checked`() {
        fun names(file: Marked) = file.plan().fields().filterIsInstance<FormField.Name>().single().suggestions
        // Suggestions come from the last name in the expression: getPrice gives price,
        // get_user_name gives user_name and IsValid gives valid, with value following.
        assertEquals(listOf("price", "value"), names(Marked("a.kt", "fun f(o: Order) {\n    g(«o.getPrice()»)\n}\n")))
        assertEquals(listOf("user_name", "value"), names(Marked("a.py", "def f(self):\n    g(«self.get_user_name()»)\n")))
        assertEquals(listOf("valid", "value"), names(Marked("a.go", "package a\n\nfunc f() {\n\tg(«o.IsValid()»)\n}\n")))
        // price is already a parameter, so the suggestion becomes price2; 2 * 3 ends in no name,
        // leaving only value.
        assertEquals(listOf("price2", "value"),
            names(Marked("a.ts", "function f(o, price) {\n    g(price + «o.price»);\n}\n")))
        assertEquals(listOf("value"), names(Marked("a.ts", "function f() {\n    g(«2 * 3»);\n}\n")))

        val file = Marked("A.java", "class A {\n    int f(int a) {\n        return «a + 1»;\n    }\n}\n")
        for ((name, refusal) in listOf("class" to "`class` is a reserved word in Java.", "2x" to "`2x` is not a name Java accepts.")) {
            val outcome = file.apply("name" to name)
            assertEquals(refusal, outcome.refusal)
            assertTrue(outcome.contributions.isEmpty())
        }
        // A blank name falls back to the default, so the title still says value.
        assertEquals("Extract variable value", file.apply("name" to "  ").title)
    }

    @Test
    fun `an expression reading a name that exists only inside a comprehension is refused`() {
        // This fails while the plan is built, before any field is chosen, because x is bound only
        // by the comprehension.
        val inner = assertThrows<RefactorException> { Marked("a.py", "def f(xs):\n    return [«x * x» for x in xs]\n").plan() }
        assertTrue(inner.message!!.startsWith("`x` exists only inside the list comprehension around it"), inner.message)
    }

    @Test
    fun `warnings name a loop, a call that ran at several places, and a write before a replaced place`() {
        fun warnings(name: String, source: String) = Marked(name, source).apply().warnings
        // A while condition is worked out on every turn, so it warns; a for loop's iterable is
        // worked out once, so it does not.
        assertEquals(listOf("The loop works `shop.more()` out on every turn; the variable keeps the value from before the loop."),
            warnings("a.py", "def f(shop):\n    while «shop.more()»:\n        pass\n"))
        assertEquals(emptyList<String>(), warnings("a.py", "def f(shop):\n    for x in «shop.items()»:\n        pass\n"))
        assertEquals(listOf("The call in it ran at 2 places; it now runs once."),
            warnings("a.swift", "func f(s: Shop) {\n    g(«s.total()», s.total())\n}\n"))
        // a is assigned between the selection and the later a + 1, which is still replaced.
        assertEquals(listOf("`a` changes before a place it replaces; the variable keeps the value from before."),
            warnings("a.rs", "fn f(mut a: i32) {\n    let x = «a + 1»;\n    a = 2;\n    let y = a + 1;\n}\n"))
    }
}
