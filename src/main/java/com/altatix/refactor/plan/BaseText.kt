/*
 * Holds a file's text with an offset index built when the object is made; NEW is empty.
 */
package com.altatix.refactor.plan

import app.imports.OffsetIndex

/** A file's text as a change is planned against it, with its line index. */
class BaseText(val text: String) {
    val lines = OffsetIndex(text)

    companion object {
        /** The text of a file that does not exist yet. */
        val NEW = BaseText("")
    }
}
