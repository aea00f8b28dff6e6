package com.altatix.refactor.plan

/** One replacement of [oldText] at [range] by [newText]. */
data class Change(
    val range: TextRange,
    val oldText: String,
    val newText: String,
    val kind: ChangeKind,
    val certainty: Certainty,
    val origin: Origin,
    val groupId: String,
)
