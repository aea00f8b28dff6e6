/*
 * Caches one BaseText per path; the first read chooses buffer, disk or BaseText.NEW, and later
 * reads return that cached object even if the disk changes.
 */
package app.imports

import com.altatix.refactor.plan.BaseText
import java.io.File

/**
 * The project's texts by path (relative to [root]): an unsaved buffer when one is given, else the
 * file on disk, else [BaseText.NEW]. Each path is read once, so changes share one base.
 */
class TextStore(private val root: String, private val buffers: Map<String, String> = emptyMap()) {
    private val texts = HashMap<String, BaseText>()

    fun readText(path: String): BaseText = texts.getOrPut(path) {
        buffers[path]?.let(::BaseText)
            ?: File(root, path).takeIf { it.isFile }?.let { BaseText(it.readText()) }
            ?: BaseText.NEW
    }
}
