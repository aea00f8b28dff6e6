/*
 * Runs the places and method commands on small projects and checks their exact output. For places,
 * that is each place as path:start-end, with the end just past the name, then the declaration
 * found; for method, the method found or a refusal message.
 */
package app.imports

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PlacesTest {
    /**
     * a.py also has compute in a string, in a comment and inside the longer name computed;
     * sub/c.py sits in a subfolder and c.js is another language.
     */
    private val folder = arrayOf(
        "a.py" to "def compute(x):\n    return x + 1\n\n\ndef run():\n    s = \"compute\"  # compute\n    computed = 3\n    return compute(2) + computed\n",
        "b.py" to "from a import compute\n\nprint(compute(5))\n",
        "a.pyi" to "def compute(x: int) -> int: ...\n",
        "sub/c.py" to "compute(1)\n",
        "c.js" to "compute(1);\n",
    )

    @Test
    fun listsThePlacesOfANameInItsFolder() {
        val root = project(*folder)
        // Only real uses in this folder's Python files and the stub appear: the string, the
        // comment, computed, sub/c.py and c.js give none. 1:5-1:12 is compute, ending just past
        // its e.
        val expected = """
            a.py:1:5-1:12
            a.py:8:12-8:19
            a.pyi:1:5-1:12
            b.py:1:15-1:22
            b.py:3:7-3:14
            declared: a.py:1:5-1:12
        """.trimIndent() + "\n"
        assertEquals(0 to expected, run(root, "places", "b.py", "3:7"))
    }

    @Test
    fun theDeclarationInTheClickedFileIsPreferred() {
        val root = project(*folder)
        // lines() leaves an empty last element after the closing newline, so dropLast(1).last() is
        // the declared line.
        assertEquals("declared: a.pyi:1:5-1:12", run(root, "places", "a.pyi", "1:5").second.lines().dropLast(1).last())
    }

    @Test
    fun keywordsAndLiteralsHaveNoPlaces() {
        val root = project(*folder)
        assertEquals("No places found.\ndeclared: not found\n", run(root, "places", "a.py", "2:5").second)
        // 7:16 is the literal 3 after computed =.
        assertEquals("No places found.\ndeclared: not found\n", run(root, "places", "a.py", "7:16").second)
    }

    private val java = arrayOf(
        "Shop.java" to "class Shop {\n    int price() { return 1; }\n    int total() { return price() + 2; }\n}\n",
        "Other.java" to "class Other {\n    int use(Shop s) { return s.price(); }\n    void call() { new Shop(); missing(); }\n}\n",
        "f.py" to "f = lambda: 1\nf()\n",
    )

    @Test
    fun findsTheMethodFromItsNameOrACall() {
        val root = project(*java)
        assertEquals(0 to "method `price` declared at Shop.java:2:9, here\n", run(root, "method", "Shop.java", "2:9"))
        assertEquals("method `price` declared at Shop.java:2:9, used here\n", run(root, "method", "Shop.java", "3:26").second)
        assertEquals("method `price` declared at Shop.java:2:9, used here\n", run(root, "method", "Other.java", "2:32").second)
    }

    @Test
    fun callsOfWhatIsNoMethodAreRefused() {
        val root = project(*java)
        // 3:23 is Shop in new Shop(), a constructor call; 3:31 is missing, which is declared
        // nowhere.
        assertEquals(2 to "`Shop` is not a method.\n", run(root, "method", "Other.java", "3:23"))
        assertEquals(2 to "Where `missing` is declared could not be found in this folder.\n", run(root, "method", "Other.java", "3:31"))
        assertEquals(2 to "`f` is not a method.\n", run(root, "method", "f.py", "2:1"))
    }

    @Test
    fun aPositionNamingNoMethodHasNone() {
        val root = project(*java)
        assertEquals(0 to "No method here.\n", run(root, "method", "Shop.java", "1:1"))
        // Column 15 is the closing parenthesis after price, which still resolves to the method.
        assertEquals("method `price` declared at Shop.java:2:9, here\n", run(root, "method", "Shop.java", "2:15").second)
    }
}
