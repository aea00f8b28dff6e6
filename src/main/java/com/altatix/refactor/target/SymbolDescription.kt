/*
 * A symbol's kind paired with its name, such as METHOD and Cart.total.
 */
package com.altatix.refactor.target

data class SymbolDescription(val kind: SymbolKind, val name: String)
