/*
 * The kind of a ChangeGroup, code or dynamic, as ChangeKind names them.
 */
package com.altatix.refactor.plan

enum class GroupKind { CODE, DYNAMIC }
