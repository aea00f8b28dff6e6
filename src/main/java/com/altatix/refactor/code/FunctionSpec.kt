package com.altatix.refactor.code

/** A function to render: [body] lines are already indented, or [expression] is its whole value. */
data class FunctionSpec(
    val name: String,
    val parameters: List<ParameterSpec>,
    val returns: String?,
    val body: List<String>,
    val expression: String? = null,
    val method: Boolean = false,
    val private: Boolean = true,
    val static: Boolean = false,
    val async: Boolean = false,
)
