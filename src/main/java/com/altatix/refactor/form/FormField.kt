/*
 * Form fields, each with an id: a name with suggestions, a choice among options that carry a text
 * range, a toggle with a seed, hint and spans, and a list of facts.
 */
package com.altatix.refactor.form

import com.altatix.refactor.plan.TextRange

/** One field of an operation's form. */
sealed interface FormField {
    val id: String

    data class Name(override val id: String, val label: String, val value: String, val suggestions: List<String>) : FormField
    data class Choice(override val id: String, val label: String, val value: String, val options: List<FormOption>) : FormField
    data class Toggle(
        override val id: String,
        val label: String,
        val seed: Boolean,
        val hint: String? = null,
        val spans: List<TextRange> = emptyList(),
    ) : FormField
    data class Facts(override val id: String, val items: List<FormItem>) : FormField
}
