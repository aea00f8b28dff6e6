package com.altatix.refactor.code

import app.imports.SyntaxNode

/** One argument of a call: its node, its value, its keyword or label, and whether it is a trailing lambda. */
data class ArgumentNode(
    val node: SyntaxNode,
    val value: SyntaxNode,
    val keyword: String?,
    val trailing: Boolean = false,
)
