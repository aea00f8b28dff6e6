package com.altatix.refactor.move

import app.imports.SourceContext
import app.imports.SyntaxNode
import com.altatix.refactor.plan.BaseText

/** A file that names the moved declaration, with its identifier nodes of that name. */
data class MoveUser(val file: SourceContext, val base: BaseText, val names: List<SyntaxNode>)
