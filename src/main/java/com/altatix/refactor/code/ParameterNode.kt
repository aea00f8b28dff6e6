/*
 * A parsed parameter: node, name node, written type, default value and label.
 */
package com.altatix.refactor.code

import app.imports.SyntaxNode

data class ParameterNode(
    val node: SyntaxNode,
    val name: SyntaxNode,
    val type: String?,
    val default: SyntaxNode?,
    val label: String? = null,
)
