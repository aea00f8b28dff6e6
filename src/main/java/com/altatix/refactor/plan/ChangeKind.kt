/*
 * What a change touches: code, a declaration, an import, or a dynamic reference.
 */
package com.altatix.refactor.plan

enum class ChangeKind { CODE, DECLARATION, IMPORT, DYNAMIC }
