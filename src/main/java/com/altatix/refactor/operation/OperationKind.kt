/*
 * The operations offered: extract a variable, extract a function, or move.
 */
package com.altatix.refactor.operation

enum class OperationKind { EXTRACT_VARIABLE, EXTRACT_FUNCTION, MOVE }
