/*
 * A titled group of changes; each Change names it by groupId.
 */
package com.altatix.refactor.plan

data class ChangeGroup(val id: String, val kind: GroupKind, val title: String)
