/*
 * Runs the move command on small projects and compares each file it prints with the change
 * applied, along with exit codes and warnings. Across Python, JavaScript, TypeScript, Java, Go and
 * Kotlin, importers are repointed to the new file and the imports the moved code uses travel with
 * it. Code left behind that still uses the moved code imports it back. Some moves are refused with
 * exit code 2.
 */
package app.imports

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MoveTest {
    private class Moved(val code: Int, val out: String) {
        /** The files as the output shows them with the changes applied, by path. */
        val files = out.split("\n--- ").drop(1).associate { it.substringBefore('\n') to it.substringAfter('\n').trimEnd() }
    }

    /** Runs `move FILE POSITION TARGET` on a folder holding [files]. */
    private fun move(files: Map<String, String>, file: String, position: String, target: String): Moved {
        val (code, out) = run(project(*files.toList().toTypedArray()), "move", file, position, target)
        return Moved(code, out)
    }

    @Test
    fun pythonRepointsImportersCarriesImportsAndImportsBack() {
        val source = "import os\n\n\ndef base():\n    return \"/tmp\"\n\n\ndef f(p):\n    return os.path.join(base(), p)\n\n\n" +
            "def g():\n    return f(\"x\")\n"
        // 8:5 is the f of def f; f uses os and base, and g, which stays behind, calls f.
        val moved = move(mapOf("pkg/a.py" to source, "pkg/c.py" to "from pkg.a import f\n\nprint(f(\"y\"))\n"), "pkg/a.py", "8:5", "pkg/b.py")
        assertEquals(0, moved.code, moved.out)
        // base stays behind, so b.py imports it from pkg.a, while a.py now imports f from pkg.b
        // for g; that pair of imports is what the mutual-import warning reports.
        assertEquals("import os\nfrom pkg.a import base\n\n\ndef f(p):\n    return os.path.join(base(), p)", moved.files["pkg/b.py"])
        assertEquals(
            "import os\nfrom pkg.b import f\n\n\ndef base():\n    return \"/tmp\"\n\n\ndef g():\n    return f(\"x\")",
            moved.files["pkg/a.py"],
        )
        assertEquals("from pkg.b import f\n\nprint(f(\"y\"))", moved.files["pkg/c.py"])
        assertTrue("warning: pkg/a.py and pkg/b.py now import each other" in moved.out, moved.out)
    }

    @Test
    fun pythonSplitsANameOutOfAnImportOfSeveral() {
        val source = "def f():\n    return 1\n\n\ndef g():\n    return 2\n"
        val moved = move(mapOf("a.py" to source, "c.py" to "from a import f, g\n\nprint(f(), g())\n"), "a.py", "1:5", "b.py")
        // Only f moves, so the import of f and g is split: g still comes from a, and f comes from
        // b on a line of its own.
        assertEquals("from a import g\nfrom b import f\n\nprint(f(), g())", moved.files["c.py"])
        assertEquals("def g():\n    return 2", moved.files["a.py"])
    }

    @Test
    fun namesImportedUnderAnAliasKeepIt() {
        val python = move(mapOf("a.py" to "from os.path import join as pjoin\n\n\ndef f(p):\n    return pjoin(p, \"x\")\n"), "a.py", "4:5", "b.py")
        assertEquals("from os.path import join as pjoin\n\n\ndef f(p):\n    return pjoin(p, \"x\")", python.files["b.py"])
        val js = move(
            mapOf(
                "a.js" to "import { join as pj } from './util.js'\n\nexport function f() {\n  return pj('a', 'b')\n}\n\nexport const g = 1\n",
                "c.js" to "import { f as run, g } from './a.js'\n\nconsole.log(run(), g)\n",
            ),
            "a.js", "3:17", "b.js",
        )
        assertEquals("import { join as pj } from './util.js'\n\nexport function f() {\n  return pj('a', 'b')\n}", js.files["b.js"])
        // The alias run survives the split, and the new specifier is written ./b, without the
        // extension the old one had.
        assertEquals("import { g } from './a.js'\nimport { f as run } from './b'\n\nconsole.log(run(), g)", js.files["c.js"])
    }

    @Test
    fun pythonImportersOfAPackageInitAreRepointed() {
        val files = mapOf("pkg/__init__.py" to "def value():\n    return 1\n", "pkg/a.py" to "from . import value\n\nprint(value())\n")
        // A relative import from the package itself is repointed relative to the new module,
        // keeping the leading dot.
        assertEquals("from .vals import value\n\nprint(value())", move(files, "pkg/__init__.py", "1:5", "pkg/vals.py").files["pkg/a.py"])
    }

    @Test
    fun typeScriptExportsTheMovedFunctionAndRepointsItsImporters() {
        val source = "import { join } from 'path';\n\nfunction f(p: string): string {\n  return join(p, 'x');\n}\n\n" +
            "export function g(): string {\n  return f('y');\n}\n\nexport { f };\n"
        val moved = move(mapOf("a.ts" to source, "c.ts" to "import { f } from './a';\nconsole.log(f('z'));\n"), "a.ts", "3:10", "lib/b.ts")
        assertEquals(0, moved.code, moved.out)
        // f was exported only by the list at the end of a.ts; in lib/b.ts the export is written on
        // the declaration, and a.ts keeps the list and imports f back for g.
        assertEquals("import { join } from 'path'\n\nexport function f(p: string): string {\n  return join(p, 'x');\n}", moved.files["lib/b.ts"])
        assertEquals(
            "import { join } from 'path';\nimport { f } from './lib/b'\n\nexport function g(): string {\n  return f('y');\n}\n\nexport { f };",
            moved.files["a.ts"],
        )
        assertEquals("import { f } from './lib/b';\nconsole.log(f('z'));", moved.files["c.ts"])
    }

    @Test
    fun javaTakesThePackageOfTheTargetFolderAndImportsFollow() {
        val order = "package com.acme.model;\n\nimport java.util.List;\nimport java.util.Map;\n\n" +
            "public class Order {\n    List<String> items;\n    Customer customer;\n}\n"
        val moved = move(
            mapOf(
                "src/com/acme/model/Order.java" to order,
                "src/com/acme/model/Customer.java" to "package com.acme.model;\n\npublic class Customer {\n    Order last;\n}\n",
                "src/com/acme/app/Main.java" to "package com.acme.app;\n\nimport com.acme.model.Order;\n\npublic class Main {\n    Order o;\n}\n",
            ),
            "src/com/acme/model/Order.java", "6:14", "src/com/acme/billing/Order.java",
        )
        assertEquals(0, moved.code, moved.out)
        // Order's package line follows the target folder, Map is dropped because Order does not
        // use it, and Customer, formerly in the same package, now needs an import.
        assertEquals(
            "package com.acme.billing;\n\nimport java.util.List;\nimport com.acme.model.Customer;\n\n" +
                "public class Order {\n    List<String> items;\n    Customer customer;\n}",
            moved.files["src/com/acme/billing/Order.java"],
        )
        // The old file keeps its package line and imports, with the class gone.
        assertEquals("package com.acme.model;\n\nimport java.util.List;\nimport java.util.Map;", moved.files["src/com/acme/model/Order.java"])
        // Customer shared Order's package and imported nothing; it now imports Order from billing.
        assertEquals(
            "package com.acme.model;\n\nimport com.acme.billing.Order;\n\npublic class Customer {\n    Order last;\n}",
            moved.files["src/com/acme/model/Customer.java"],
        )
        assertTrue("import com.acme.billing.Order;" in moved.files["src/com/acme/app/Main.java"]!!.lines(), moved.out)
    }

    /**
     * Greet uses fmt and strings, and Home uses only os; 10:6 below is the G of Greet.
     */
    private val store = "package store\n\nimport (\n\t\"fmt\"\n\t\"strings\"\n\t\"os\"\n)\n\n// Greet says hello.\n" +
        "func Greet(name string) string {\n\treturn fmt.Sprintf(\"hi %s\", strings.ToUpper(name))\n}\n\nfunc Home() string {\n\treturn os.Getenv(\"HOME\")\n}\n"

    @Test
    fun goCarriesOnlyTheImportsTheMovedCodeUses() {
        val moved = move(mapOf("store/store.go" to store), "store/store.go", "10:6", "store/greet.go")
        assertEquals(0, moved.code, moved.out)
        // Only fmt and strings travel, each as its own import line, and the doc comment above
        // Greet moves with it.
        assertEquals(
            "package store\n\nimport \"fmt\"\nimport \"strings\"\n\n// Greet says hello.\n" +
                "func Greet(name string) string {\n\treturn fmt.Sprintf(\"hi %s\", strings.ToUpper(name))\n}",
            moved.files["store/greet.go"],
        )
        assertFalse("Greet" in moved.files["store/store.go"]!!, moved.out)
    }

    @Test
    fun goRefusesAMoveOutOfItsFolder() {
        val moved = move(mapOf("store/store.go" to store), "store/store.go", "10:6", "web/greet.go")
        assertEquals(2, moved.code)
        // A target in another folder is refused with exit code 2, and only this message is
        // printed.
        assertEquals("A Go declaration moves only within its package: pick a file in the same folder.", moved.out.trim())
    }

    @Test
    fun aPrivateHelperMovesAlongOnlyWhenNothingElseUsesIt() {
        // round is used only by total, so it moves with it; shared is also used by report, so it
        // stays and a warning is printed. The backslash stops Kotlin from interpolating, so the
        // file holds a literal template.
        val prices = "package shop\n\nprivate fun round(x: Int): Int = x / 10 * 10\n\nprivate fun shared(): Int = 1\n\n" +
            "fun total(x: Int): Int = round(x) + shared()\n\nfun report(): String = \"\${shared()}\"\n"
        val moved = move(mapOf("shop/Prices.kt" to prices), "shop/Prices.kt", "7:5", "shop/Totals.kt")
        assertEquals(
            "package shop\n\nprivate fun round(x: Int): Int = x / 10 * 10\n\nfun total(x: Int): Int = round(x) + shared()",
            moved.files["shop/Totals.kt"],
        )
        assertEquals("package shop\n\nprivate fun shared(): Int = 1\n\nfun report(): String = \"\${shared()}\"", moved.files["shop/Prices.kt"])
        assertTrue("warning: `shared` stays private to shop/Prices.kt, yet the moved code uses it: widen its visibility or move it too." in moved.out.lines(), moved.out)
    }

    @Test
    fun refusesALanguageWithoutARewriter() {
        // Move has no rewriter for Rust, so the command exits with 2 and names the language.
        val moved = move(mapOf("a.rs" to "fn f() -> i32 {\n    1\n}\n"), "a.rs", "1:4", "b.rs")
        assertEquals(2, moved.code)
        assertTrue(moved.out.startsWith("Move cannot move a Rust declaration"), moved.out)
    }
}
