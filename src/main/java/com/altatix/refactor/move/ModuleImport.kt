package com.altatix.refactor.move

import app.imports.SyntaxNode

/** An import statement of a module [from]: its named specifiers and whether it binds [other] names too. */
data class ModuleImport(
    val statement: SyntaxNode,
    val source: SyntaxNode,
    val from: String,
    val names: List<Pair<SyntaxNode, String>>,
    val other: Boolean,
)
