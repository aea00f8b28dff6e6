/*
 * Converts a rename target's line and column into a text offset, then asks SymbolDescriber to
 * describe the symbol there under its old name.
 */
package app.imports

import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.target.SymbolDescription

/** Reads what a rename's target is from its file's syntax tree. */
class SyntaxTreeSource {
    fun describeTarget(job: RenameJob): SymbolDescription {
        val target = job.target
        val text = target.text
        return SymbolDescriber.describe(target.path, text, OffsetIndex(text).offsetOf(target.line, target.column), job.oldName)
    }
}
