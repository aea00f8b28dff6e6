package com.altatix.refactor.code

/** The node kinds of one grammar that the shared syntax rules read. */
data class Kinds(
    val statementLists: Set<String> = emptySet(),
    val scopes: Set<String> = emptySet(),
    val hosts: Set<String> = emptySet(),
    val typeBodies: Set<String> = emptySet(),
    val loops: Set<String> = emptySet(),
    val calls: Set<String> = emptySet(),
    val identifiers: Set<String> = emptySet(),
    val atomic: Set<String> = emptySet(),
    val notExpressions: Set<String> = emptySet(),
    val expressions: Set<String> = emptySet(),
    val declarations: Set<String> = emptySet(),
    val wrappers: Set<String> = emptySet(),
    val functions: Set<String> = emptySet(),
)
