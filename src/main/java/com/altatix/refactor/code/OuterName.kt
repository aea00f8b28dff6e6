package com.altatix.refactor.code

import app.imports.SyntaxNode

/** A name a function declares as belonging outside it (`global x`), with the keyword and statement. */
data class OuterName(val name: String, val keyword: String, val statement: SyntaxNode)
