/*
 * An operation kind paired with the label for offering it.
 */
package com.altatix.refactor.operation

data class Offer(val kind: OperationKind, val label: String)
