/*
 * A parameter to render as text: name, optional type, default and label.
 */
package com.altatix.refactor.code

data class ParameterSpec(
    val name: String,
    val type: String? = null,
    val default: String? = null,
    val label: String? = null,
)
