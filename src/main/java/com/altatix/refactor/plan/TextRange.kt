/*
 * A span of text held two ways.
 */
package com.altatix.refactor.plan

/** Characters `start until end`, with 1-based lines and columns. */
data class TextRange(
    val start: Int,
    val end: Int,
    val startLine: Int,
    val startColumn: Int,
    val endLine: Int,
    val endColumn: Int,
) {
    /**
     * Shows positions only, such as 3:7-3:11, leaving out offsets.
     */
    override fun toString() = "$startLine:$startColumn-$endLine:$endColumn"
}
