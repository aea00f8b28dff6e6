/*
 * Runs rename on small projects and checks the dynamic references it reports. These are places
 * where the name appears as an attribute, keyword, key or string, each listed as a possible
 * change, followed by the rewritten lines. Python and JavaScript get them; locals and TypeScript
 * do not.
 */
package app.imports

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RenameTest {
    private val cart = "class Cart:\n    def total(self):\n        return 1\n\n\n__all__ = [\"total\", \"Cart\"]\n"

    @Test
    fun renamesDynamicReferencesOfAPythonMethod() {
        val root = project("a.py" to cart, "b.py" to "print(obj.total)\n")
        // 2:9 is total in def total(self).
        val (code, out) = run(root, "rename", "a.py", "2:9", "amount")
        assertEquals(0, code)
        assertEquals("dynamic references: supported", out.lines().first())
        for (line in listOf(
            "a.py:6:13-6:18 \"total\" -> \"amount\" (dynamic, possible)",
            "b.py:1:11-1:16 \"total\" -> \"amount\" (dynamic, possible)",
            "__all__ = [\"amount\", \"Cart\"]",
            "print(obj.amount)",
        )) assertTrue(line in out.lines(), line)
    }

    /**
     * Keeps only the location before the first space of each dynamic-change line, sorted so the
     * order of output does not matter.
     */
    private fun changed(root: String, vararg args: String) =
        run(root, "rename", *args).second.lines().filter { "(dynamic, possible)" in it }.map { it.substringBefore(' ') }.sorted()

    @Test
    fun pythonMatchesAttributesAccessorsKeywordsAndKeys() {
        val uses = "print(obj.total)\nprint(getattr(obj, \"total\"))\nprint(hasattr(obj, 'total'))\nf(total=1)\n" +
            "d[\"total\"]\nprint(\"total is\")\nprint(obj.totals)\ntotals = 1\n"
        val root = project("a.py" to cart, "b.py" to uses, "c.js" to "x.total;\n")
        // The getattr and hasattr strings, the keyword argument and the subscript key match; prose
        // containing total, the name totals and x.total in c.js do not.
        assertEquals(
            listOf("a.py:6:13-6:18", "b.py:1:11-1:16", "b.py:2:21-2:26", "b.py:3:21-3:26", "b.py:4:3-4:8", "b.py:5:4-5:9"),
            changed(root, "a.py", "2:9", "amount"),
        )
    }

    @Test
    fun javaScriptMatchesMembersKeysAndSubscripts() {
        val root = project(
            "cart.js" to "class Cart {\n    total() { return 1; }\n}\n",
            "use.js" to "a.b.total;\nconst o = { total: 1 };\nconst p = { \"total\": 1 };\nx[\"total\"];\nconst s = \"total\";\n",
        )
        // Member access, plain and quoted object keys and a subscript match; the plain string
        // assigned to s does not.
        assertEquals(
            listOf("use.js:1:5-1:10", "use.js:2:13-2:18", "use.js:3:14-3:19", "use.js:4:4-4:9"),
            changed(root, "cart.js", "2:5", "amount"),
        )
    }

    @Test
    fun localsAndTypedLanguagesGetNoDynamicChanges() {
        val root = project("e.py" to "def f():\n    local = 1\n    return local\n", "f.ts" to "class A {\n  total() { return 1; }\n}\n")
        assertEquals("dynamic references: supported\nNo changes.\n", run(root, "rename", "e.py", "2:5", "x").second)
        assertEquals("dynamic references: not supported for TypeScript\n", run(root, "rename", "f.ts", "2:3", "amount").second)
    }
}
