/*
 * Supplies the candidate file paths that a rename job searches for references.
 */
package app.imports

import com.altatix.refactor.rename.RenameJob

/** The files a rename may find references in. */
interface ReferenceSource {
    fun candidatePaths(job: RenameJob): List<String>
}
