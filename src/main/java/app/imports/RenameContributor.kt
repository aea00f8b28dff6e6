/*
 * Lets a contributor opt into a rename job and then supply its own contribution, suspending while
 * it does.
 */
package app.imports

import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.rename.RenameJob

/** Adds changes of its own to a rename. */
interface RenameContributor {
    fun supports(job: RenameJob): Boolean

    suspend fun contribute(job: RenameJob): Contribution
}
