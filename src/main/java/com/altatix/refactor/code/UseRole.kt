/*
 * DECLARE counts as a write but not a read, just like WRITE.
 */
package com.altatix.refactor.code

/** How an identifier touches the variable it names. */
enum class UseRole(val reads: Boolean, val writes: Boolean) {
    READ(true, false),
    WRITE(false, true),
    READ_WRITE(true, true),
    DECLARE(false, true),
}
