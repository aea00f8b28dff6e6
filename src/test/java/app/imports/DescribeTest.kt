/*
 * Runs the describe command on small projects and checks the exit code and the kind and name it
 * prints for the symbol at a line:column position.
 */
package app.imports

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DescribeTest {
    /**
     * Positions count from this trimmed text: 3:7 is Cart, 3:16 owner, 5:9 total, 5:15 price, and
     * 4:12 the word count inside the comment.
     */
    private val shop = """
        package com.example.shop

        class Cart(val owner: String) {
            // the count of items
            fun total(price: Int): Int = price + 1
        }
    """.trimIndent()

    @Test
    fun describesTheSymbolAtAPosition() {
        val root = project("Cart.kt" to shop)
        // Only this call checks the whole pair; the class name carries the package, while the
        // method is named under its class.
        assertEquals(0 to "CLASS com.example.shop.Cart\n", run(root, "describe", "Cart.kt", "3:7"))
        assertEquals("METHOD Cart.total\n", run(root, "describe", "Cart.kt", "5:9").second)
        assertEquals("PARAMETER price\n", run(root, "describe", "Cart.kt", "5:15").second)
        // A word inside a comment still gets described, as a plain SYMBOL.
        assertEquals("SYMBOL count\n", run(root, "describe", "Cart.kt", "4:12").second)
    }

    @Test
    fun fieldsAndPropertiesTakeTheirTypeButNoPackage() {
        val root = project(
            "Cart.kt" to shop,
            "Shop.java" to "package a.b;\nclass Shop {\n    int count;\n}\n",
            "shop.go" to "package shop\n\ntype Cart struct {\n\tcount int\n}\n",
        )
        assertEquals("PROPERTY Cart.owner\n", run(root, "describe", "Cart.kt", "3:16").second)
        assertEquals("FIELD Shop.count\n", run(root, "describe", "Shop.java", "3:9").second)
        // A Go type takes its package clause, shop, as its qualifier.
        assertEquals("TYPE shop.Cart\n", run(root, "describe", "shop.go", "3:6").second)
        assertEquals("FIELD Cart.count\n", run(root, "describe", "shop.go", "4:2").second)
    }

    @Test
    fun declaratorsThatAreTheNameItselfDeclareIt() {
        val root = project("cart.cpp" to "class Cart {\n    int count;\n    int total(int price) { return price; }\n};\n")
        assertEquals("FIELD Cart.count\n", run(root, "describe", "cart.cpp", "2:9").second)
        assertEquals("METHOD Cart.total\n", run(root, "describe", "cart.cpp", "3:9").second)
        assertEquals("PARAMETER price\n", run(root, "describe", "cart.cpp", "3:19").second)
    }

    @Test
    fun aFileNoAnalyzerTakesIsRefused() {
        val root = project("notes.txt" to "total\n")
        // A .txt file matches no analyzer, so the command exits with 2.
        assertEquals(2, run(root, "describe", "notes.txt", "1:1").first)
    }
}
