/*
 * A selection whose start equals its end is a caret, holding no text.
 */
package com.altatix.refactor.operation

/** A selection `start until end` in a file, with the unsaved texts of the project by path. */
data class CodeSpot(val start: Int, val end: Int, val buffers: Map<String, String> = emptyMap()) {
    val caret: Boolean get() = start == end
}
