/*
 * Picks the path's analyzer from the settings, reads the text from the store, then parses it into
 * a source file; if no analyzer is found or parsing fails, the result is null.
 */
package app.imports

/** Turns a project path into its [SourceContext]; null when no analyzer or grammar takes it. */
class ContextResolver(private val store: TextStore, private val settings: ProjectSettings = ProjectSettings.defaults()) {
    fun resolvePath(path: String): SourceContext? {
        val analyzer = settings.analyzerFor(path) ?: return null
        val base = store.readText(path)
        val file = SourceFile.create(path, base.text) ?: return null
        return SourceContext(path, base, file, analyzer)
    }
}
