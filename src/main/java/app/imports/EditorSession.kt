/*
 * Holds a project's root and text store. Each call for a place look-up builds a new file index and
 * finder from the same settings.
 */
package app.imports

/** The project open at [root]: its text store and its place look-up. */
class EditorSession(
    private val root: String,
    private val store: TextStore,
    private val settings: ProjectSettings = ProjectSettings.defaults(),
) {
    fun editBuilder(): TextStore = store

    fun placeLookup(): PlaceLookup = PlaceFinder(FileIndex(settings), settings)

    fun projectId(): String = root
}
