/*
 * Records one occurrence of a name with its range and role; `at` defaults to `start`.
 */
package com.altatix.refactor.flow

import app.imports.SyntaxNode
import com.altatix.refactor.code.UseRole

data class NameUse(
    val name: String,
    val start: Int,
    val end: Int,
    val role: UseRole,
    val node: SyntaxNode,
    val at: Int = start,
)
