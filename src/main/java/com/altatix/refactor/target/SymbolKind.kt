/*
 * Kinds of symbol; the seven with type true declare types, the rest default to false.
 */
package com.altatix.refactor.target

/** [type]: the kind declares a type, whose qualified name takes the package. */
enum class SymbolKind(val type: Boolean = false) {
    CLASS(true), INTERFACE(true), ENUM(true), OBJECT(true), STRUCT(true), TRAIT(true), TYPE(true),
    METHOD, FUNCTION, PROPERTY, FIELD, PARAMETER, VARIABLE, SYMBOL,
}
