/*
 * Filters candidate files down to those whose stored text contains the name as a whole word.
 */
package app.imports

/** Keeps the paths whose text holds a name as a whole word. */
object ReferenceResolver {
    fun resolve(paths: List<String>, name: String, bases: TextStore): List<String> =
        paths.filter { WordSearch.findWordOccurrences(bases.readText(it).text, name).isNotEmpty() }
}
