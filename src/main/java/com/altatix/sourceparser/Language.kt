/*
 * Lists the languages the parser handles and maps a file name, path or language id to one of them.
 * Each entry ties a grammar id to its file extensions and to the node kinds that declare types and
 * functions; of looks these up by scanning all in order, so the first match wins.
 */
package com.altatix.sourceparser

/**
 * A language a grammar parses: its grammar [id], display [label], the file extensions that pick
 * it, and its type-declaration and function-declaration node kinds.
 */
class Language(
    val id: String,
    val label: String,
    val extensions: Set<String>,
    val types: Set<String>,
    val functions: Set<String>,
) {
    /** A grammar parses every language listed here. */
    val code: Boolean get() = true

    companion object {
        /**
         * If two entries shared an extension, of would always return the earlier one; here h, for
         * instance, resolves only to C++.
         */
        val all: List<Language> = listOf(
            Language("java", "Java", setOf("java"),
                setOf("class_declaration", "interface_declaration", "enum_declaration", "record_declaration",
                    "annotation_type_declaration"),
                setOf("method_declaration", "constructor_declaration")),
            Language("kotlin", "Kotlin", setOf("kt", "kts"),
                setOf("class_declaration", "object_declaration", "companion_object", "type_alias"),
                setOf("function_declaration", "secondary_constructor")),
            Language("python", "Python", setOf("py", "pyi"), setOf("class_definition"), setOf("function_definition")),
            Language("go", "Go", setOf("go"), setOf("type_spec", "type_alias"),
                setOf("function_declaration", "method_declaration")),
            Language("rust", "Rust", setOf("rs"),
                setOf("struct_item", "enum_item", "trait_item", "union_item", "type_item", "impl_item"),
                setOf("function_item", "function_signature_item")),
            Language("swift", "Swift", setOf("swift"),
                setOf("class_declaration", "protocol_declaration", "typealias_declaration"),
                setOf("function_declaration", "init_declaration", "protocol_function_declaration")),
            Language("cpp", "C++", setOf("cpp", "cc", "cxx", "c++", "h", "hpp", "hh", "hxx", "h++", "ipp", "tpp"),
                setOf("class_specifier", "struct_specifier", "enum_specifier", "union_specifier",
                    "alias_declaration", "type_definition"),
                setOf("function_declarator")),
            Language("typescript", "TypeScript", setOf("ts", "tsx", "mts", "cts"),
                setOf("class_declaration", "abstract_class_declaration", "interface_declaration",
                    "enum_declaration", "type_alias_declaration"),
                setOf("function_declaration", "generator_function_declaration", "method_definition")),
            Language("javascript", "JavaScript", setOf("js", "jsx", "mjs", "cjs"),
                setOf("class_declaration"),
                setOf("function_declaration", "generator_function_declaration", "method_definition")),
        )

        /** The language of a file name's extension, or of a language id; null for anything else. */
        fun of(nameOrPath: String): Language? {
            // Takes the text after the last slash, then after the last dot, lowercased:
            // "src/Main.KT" gives "kt"; a string with no dot is kept whole, so "Kotlin" gives
            // "kotlin" and matches the id.
            val key = nameOrPath.substringAfterLast('/').substringAfterLast('.').lowercase()
            // The id is compared as well as the extensions, so callers may pass either; anything
            // else, such as "notes.txt", gives null.
            return all.firstOrNull { it.id == key || key in it.extensions }
        }
    }
}
