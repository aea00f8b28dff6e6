package com.altatix.refactor.flow

import com.altatix.refactor.code.UseRole

/**
 * How names flow through a region of code: the [inputs] it reads from before it, the [outputs]
 * it hands on to the code after it, and the names it [declared].
 */
data class RegionFlow(
    val inputs: List<String>,
    val outputs: List<String>,
    val declared: Set<String>,
) {
    companion object {
        /**
         * [uses] are the name uses of the enclosing scope in source order; the region is
         * `start until end`; [loop] is the span of the loop around the region, if any; [reserved]
         * names count as declared before the region.
         */
        fun analyze(uses: List<NameUse>, start: Int, end: Int, loop: IntRange?, reserved: Set<String>): RegionFlow {
            val inside = uses.filter { it.start >= start && it.end <= end }
            val declaredBefore = uses.filter { it.start < start && it.role == UseRole.DECLARE }
                .mapTo(HashSet()) { it.name } + reserved
            // A name whose first use in the region reads it takes its value from before.
            val inputs = inside.groupBy { it.name }
                .filter { (name, named) -> name in declaredBefore && named.first().role.reads }
                .keys.toList()
            val declared = inside.filter { it.role == UseRole.DECLARE }.mapTo(LinkedHashSet()) { it.name }
            val written = inside.filter { it.role.writes }.map { it.name }.distinct()
                .filter { it in declared || it in declaredBefore }
            val outputs = written.filter { name ->
                uses.any { use ->
                    use.name == name && use.role.reads &&
                        (use.start >= end || (loop != null && use.start in loop && use.start < start))
                }
            }
            return RegionFlow(inputs, outputs, declared)
        }
    }
}
