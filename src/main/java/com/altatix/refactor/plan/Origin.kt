package com.altatix.refactor.plan

/** What found a change. */
sealed interface Origin {
    /** Found on the syntax tree of the named language. */
    data class Syntax(val language: String) : Origin
}
