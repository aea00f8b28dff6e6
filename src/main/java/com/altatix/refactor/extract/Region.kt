/*
 * Holds a selected source range and, optionally, its statements, statement list or expression.
 */
package com.altatix.refactor.extract

import app.imports.SyntaxNode

internal data class Region(
    val start: Int,
    val end: Int,
    val statements: List<SyntaxNode> = emptyList(),
    val list: SyntaxNode? = null,
    val expression: SyntaxNode? = null,
)
