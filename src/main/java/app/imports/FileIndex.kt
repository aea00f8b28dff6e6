/*
 * Walks the folder tree from a root and skips every folder below it whose name starts with a dot.
 * It keeps the files an analyzer claims by name and returns their relative paths, sorted and with
 * forward slashes. Rename jobs use the whole scan as their candidate paths.
 */
package app.imports

import com.altatix.refactor.rename.RenameJob
import java.io.File

/** The project's source files: every file below a root that an analyzer takes, hidden folders left out. */
class FileIndex(private val settings: ProjectSettings = ProjectSettings.defaults()) : ReferenceSource {

    /** Paths relative to [root], sorted. */
    fun scan(root: String): List<String> {
        val base = File(root)
        return base.walkTopDown()
            .onEnter { it == base || !it.name.startsWith(".") }
            .filter { it.isFile && settings.analyzerFor(it.name) != null }
            .map { it.relativeTo(base).invariantSeparatorsPath }
            .sorted().toList()
    }

    override fun candidatePaths(job: RenameJob): List<String> = scan(job.target.root)
}
