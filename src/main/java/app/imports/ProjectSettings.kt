/*
 * Maps a path to a language analyzer by its lower-cased extension; the first analyzer listing the
 * extension wins, so list order settles any overlap.
 */
package app.imports

/** The analyzers of the project, by file extension. */
class ProjectSettings(private val analyzers: List<ExtractAnalyzer>) {

    fun analyzerFor(path: String): ExtractAnalyzer? {
        val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        return analyzers.firstOrNull { extension in it.extensions }
    }

    /** The key files are grouped by for a name search: the folder and language, when an analyzer takes the path. */
    fun normalize(path: String): String? = analyzerFor(path)?.let { "${PathUtils.directoryOf(path)}/*.${it.language}" }

    companion object {
        fun defaults() = ProjectSettings(
            listOf(
                JavaLanguage(), KotlinLanguage(), PythonLanguage(), GoLanguage(), RustLanguage(),
                SwiftLanguage(), CppLanguage(), TypeScriptSupport(),
                object : TypeScriptSupport() {
                    override val language = "javascript"
                    override val title = "JavaScript"
                    override val extensions = setOf("js", "jsx", "mjs", "cjs")
                    override val typed = false
                    override val dynamic = true
                },
            ),
        )
    }
}
