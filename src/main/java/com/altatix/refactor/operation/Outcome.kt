package com.altatix.refactor.operation

import com.altatix.refactor.form.FormField
import com.altatix.refactor.plan.Contribution

/** What applying an operation gives: its changes, or why it refused, with warnings and the form. */
data class Outcome(
    val title: String,
    val contributions: List<Contribution>,
    val refusal: String? = null,
    val warnings: List<String> = emptyList(),
    val fields: List<FormField> = emptyList(),
)
