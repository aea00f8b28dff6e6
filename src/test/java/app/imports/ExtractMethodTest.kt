/*
 * Tests the extract-method command through run, and RegionFlow directly through flow. The command
 * tests give a selection as two line:column positions, the end just past the last character, plus
 * name choices, and read the exit code with the printed text; refusals exit with 2 and end in the
 * reason. The flow tests parse a file with the default analyzer, collect its name uses and call
 * analyze on the selected text's offsets.
 */
package app.imports

import com.altatix.refactor.flow.RegionFlow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class ExtractMethodTest {
    /** Runs `extract-method` on [name] holding [source]; the exit code and what it printed. */
    private fun extract(name: String, source: String, from: String, to: String, vararg choices: String) =
        run(project(name to source), "extract-method", name, from, to, *choices)

    /** The flow of the region [selected] in [source], with the loop around it when there is one. */
    private fun flow(path: String, source: String, selected: String): RegionFlow {
        val analyzer = ProjectSettings.defaults().analyzerFor(path)!!
        val file = SourceFile.create(path, source)!!
        val start = source.indexOf(selected)
        val end = start + selected.length
        // The loop must start strictly before the selection and end at or after it; of those, the
        // last one walk yields is kept.
        val loop = file.root.walk().lastOrNull { analyzer.isLoop(it) && file.startOf(it) < start && end <= file.endOf(it) }
        val uses = NameUseCollector.collect(file.root, file, analyzer)
        // No reserved names; the analyzer's statement lists tell settles where a branch begins.
        return RegionFlow.analyze(uses, start, end, loop?.let { file.startOf(it) until file.endOf(it) }, emptySet(), analyzer::isStatementList)
    }

    @Test
    fun extractsStatementsIntoAMethodThroughTheStart() {
        // 4:9 to 5:30 covers the tax and sum lines, 5:30 being just past the semicolon; base comes
        // in as a parameter, and sum, read by the return, goes out, so the call declares sum with
        // var.
        val (code, out) = extract(
            "Shop.java",
            """
            class Shop {
                int total(int price) {
                    int base = price * 2;
                    int tax = base / 10;
                    int sum = base + tax;
                    return sum;
                }
            }
            """.trimIndent() + "\n",
            "4:9", "5:30", "name=withTax",
        )
        assertEquals(0, code, out)
        assertTrue(
            out.endsWith(
                """
                --- Shop.java
                class Shop {
                    int total(int price) {
                        int base = price * 2;
                        var sum = withTax(base);
                        return sum;
                    }

                    private int withTax(int base) {
                        int tax = base / 10;
                        int sum = base + tax;
                        return sum;
                    }
                }
                """.trimIndent() + "\n",
            ),
            out,
        )
    }

    @Test
    fun anOutputWrittenAgainAfterTheRegionIsDeclaredChangeable() {
        val source = "function sum(items) {\n  let total = 0;\n  for (const x of items) total += x;\n  total = total * 2;\n  return total;\n}\n"
        // The selection takes the let and the whole loop; total is read after it and written again
        // by the doubling line, so the call keeps let, and items comes in.
        val (code, out) = extract("m.js", source, "2:3", "3:37", "name=sumAll")
        assertEquals(0, code, out)
        assertTrue("  let total = sumAll(items)\n  total = total * 2;\n" in out, out)
    }

    @Test
    fun readsBeforeWritesComeInAndNamesReadAfterGoOut() {
        val source = """
            class A {
                int f(int n) {
                    int a = n + 1;
                    a = a + 2;
                    int b = a * 2;
                    int c = b;
                    return a + b;
                }
            }
        """.trimIndent()
        // a comes in because the region assigns it although it was declared before; b and c are
        // declared inside, but only b is read after, by the return.
        val flow = flow("A.java", source, "a = a + 2;\n        int b = a * 2;\n        int c = b;")
        assertEquals(listOf("a"), flow.inputs)
        assertEquals(listOf("a", "b"), flow.outputs)
        assertEquals(setOf("b", "c"), flow.declared)
    }

    @Test
    fun onlyAWriteThatSurelyRunsHidesTheValueFromBefore() {
        val source = """
            def f(c, x, y):
                if c:
                    x = 2
                y = 3
                z = x + y
                return z
        """.trimIndent()
        // x's write sits in the if's own body, so it may not run and x still comes in; y's write
        // precedes its read in the same list and hides the parameter's value.
        val flow = flow("f.py", source, source.substringAfter("\n    ").substringBefore("\n    return"))
        assertEquals(listOf("c", "x"), flow.inputs)
        assertEquals(listOf("z"), flow.outputs)
    }

    @Test
    fun aNameReadEarlierInTheLoopGoesOut() {
        val source = """
            class L {
                static void f(int n) {
                    int prev = 0;
                    for (int i = 0; i < n; i++) {
                        System.out.println(prev);
                        int next = i * 2;
                        prev = next + 1;
                    }
                }
            }
        """.trimIndent()
        // prev is read by the print at the loop top, before the region, so the next pass needs it
        // and it goes out; next is declared and used only inside.
        val flow = flow("L.java", source, "int next = i * 2;\n            prev = next + 1;")
        assertEquals(listOf("i", "prev"), flow.inputs)
        assertEquals(listOf("prev"), flow.outputs)
    }

    /**
     * The refusal messages' line numbers count from this text: continue at 4, return at 7, yield
     * at 14, this at 18.
     */
    private val loops = """
        function f(items) {
            let total = 0;
            for (const x of items) {
                if (x < 0) continue;
                total += x;
            }
            if (total > 9) return total;
            total += 1;
            return total;
        }

        function* g(n) {
            const a = n + 1;
            yield a;
        }

        function h() {
            const v = this.value;
            return v;
        }
    """.trimIndent() + "\n"

    /**
     * The reason is the last printed line.
     */
    private fun refusal(from: String, to: String): String {
        val (code, out) = extract("loops.js", loops, from, to)
        assertEquals(2, code, out)
        return out.trimEnd().lines().last()
    }

    @Test
    fun refusesACaret() = assertEquals("Select the code to extract: whole statements, or one expression.", refusal("2:5", "2:5"))

    @Test
    fun refusesAReturnPartway() =
        assertEquals("Line 7 returns from the function partway through the selection; a new function cannot return for it.", refusal("7:5", "8:16"))

    @Test
    fun refusesALeapOutOfALoopOutside() =
        assertEquals("Line 4 leaves a loop outside the selection; select the whole loop.", refusal("4:9", "5:20"))

    @Test
    fun refusesAYield() = assertEquals("Line 14 yields from a generator; that cannot move to another function.", refusal("13:5", "14:13"))

    @Test
    fun refusesTheObjectOutsideAClass() =
        assertEquals("The selection uses the object it runs on, outside a class: there is no type to put a method in.", refusal("18:5", "19:14"))

    @Test
    fun refusesASelectionAcrossMethods() {
        // From the call in f to the call in g, the selection spans two method bodies; the reason
        // is the whole output.
        val (code, out) = extract("Two.java", "class Two {\n    void f() {\n        g();\n    }\n    void g() {\n        f();\n    }\n}\n", "3:9", "6:13")
        assertEquals(2, code, out)
        assertEquals("Select whole statements in one block, or one expression.", out.trim())
    }
}
