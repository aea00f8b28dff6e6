/*
 * EMPTY is a contribution with no file changes and no groups, its declaredQuals and usedQuals left
 * as empty sets.
 */
package com.altatix.refactor.plan

/** Changes by file, with the groups they belong to. */
data class Contribution(
    val changesByFile: Map<String, List<Change>>,
    val groups: List<ChangeGroup>,
    val declaredQuals: Set<String> = emptySet(),
    val usedQuals: Set<String> = emptySet(),
) {
    companion object {
        val EMPTY = Contribution(emptyMap(), emptyList())
    }
}
