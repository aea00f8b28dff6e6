/*
 * Points at a symbol by its file position.
 */
package com.altatix.refactor.symbols

import app.imports.TextStore

/** A position (1-based [line] and [column]) in [path] of the project at [root]. */
data class SymbolAt(
    val root: String,
    val path: String,
    val module: String,
    val line: Int,
    val column: Int,
    val bases: TextStore,
    val buffers: Map<String, String> = emptyMap(),
) {
    /**
     * Read from bases on every access; buffers is not used here.
     */
    val text: String get() = bases.readText(path).text
}
