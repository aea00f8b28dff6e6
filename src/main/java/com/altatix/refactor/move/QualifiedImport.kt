package com.altatix.refactor.move

import app.imports.SyntaxNode

/** A dotted import: its [path], the node of it, wildcard or not, and its alias. */
data class QualifiedImport(
    val node: SyntaxNode,
    val path: String,
    val pathNode: SyntaxNode,
    val wildcard: Boolean,
    val alias: String?,
) {
    /** The name the import binds in the file. */
    val local: String get() = alias ?: path.substringAfterLast('.')
}
