package com.altatix.refactor.rename

import app.imports.TextStore
import com.altatix.refactor.symbols.SymbolAt

/** A rename of the symbol at [target] from [oldName] to [newName]. */
data class RenameJob(
    val target: SymbolAt,
    val oldName: String,
    val newName: String,
    val bases: TextStore,
    val options: Options = Options(),
) {
    /** [dynamic]: also look for references made by name at run time. */
    data class Options(val dynamic: Boolean = false)
}
