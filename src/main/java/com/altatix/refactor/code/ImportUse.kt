package com.altatix.refactor.code

import app.imports.SyntaxNode

/** An import [statement] and the [node] in it that binds a name. */
data class ImportUse(val statement: SyntaxNode, val node: SyntaxNode, val typeOnly: Boolean)
