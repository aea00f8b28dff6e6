/*
 * Values are looked up by field id. A missing id, or a flag whose text is not exactly true or
 * false, returns the default.
 */
package app.imports

/** The user's choices on a form, by field id. */
class FieldValues(private val values: Map<String, String> = emptyMap()) {
    fun text(id: String, default: String): String = values[id] ?: default

    fun flag(id: String, default: Boolean): Boolean = values[id]?.toBooleanStrictOrNull() ?: default
}
