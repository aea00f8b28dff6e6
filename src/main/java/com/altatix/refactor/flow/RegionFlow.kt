/*
 * Works out, from the ordered name uses of one scope, which names a selected region needs from the
 * code before it and which it must hand back. analyze first splits the uses into those inside the
 * region and the names declared ahead of it, then derives inputs, declared names, outputs and
 * names written again later, in that order, since each step reads the one before. settles is its
 * only helper and walks parent links of the syntax tree to decide whether a write in the region
 * has surely run before a given read.
 */
package com.altatix.refactor.flow

import app.imports.SyntaxNode
import com.altatix.refactor.code.UseRole

/**
 * How names flow through a region of code: the [inputs] it reads from before it, the [outputs]
 * it hands on to the code after it, the names it [declared], and the outputs that the code after
 * it writes again ([rewritten]).
 */
data class RegionFlow(
    val inputs: List<String>,
    val outputs: List<String>,
    val declared: Set<String>,
    val rewritten: Set<String>,
) {
    companion object {
        /**
         * [uses] are the name uses of the enclosing scope in source order; the region is
         * `start until end`; [loop] is the span of the loop around the region, if any; [reserved]
         * names count as declared before the region; [isBlock] tells a statement list.
         */
        fun analyze(
            uses: List<NameUse>,
            start: Int,
            end: Int,
            loop: IntRange?,
            reserved: Set<String>,
            isBlock: (SyntaxNode) -> Boolean,
        ): RegionFlow {
            // A use counts as inside only when its whole span lies in the region.
            val inside = uses.filter { it.start >= start && it.end <= end }
            val declaredBefore = uses.filter { it.start < start && it.role == UseRole.DECLARE }
                .mapTo(HashSet()) { it.name } + reserved
            // A name takes its value from before when a read of it in the region comes before
            // any write in the region that surely runs ahead of that read. A name from before
            // that the region assigns comes in too: the new function needs it declared, and a
            // write that may not run leaves the value from before.
            val inputs = inside.filter { use ->
                use.name in declaredBefore && (use.role == UseRole.WRITE || use.role.reads &&
                    inside.none { it.name == use.name && it.role.writes && settles(it.node, use.node, isBlock) })
            }.map { it.name }.distinct()
            val declared = inside.filter { it.role == UseRole.DECLARE }.mapTo(LinkedHashSet()) { it.name }
            // Keeps only names declared in or before the region, in the order of their first
            // write.
            val written = inside.filter { it.role.writes }.map { it.name }.distinct()
                .filter { it in declared || it in declaredBefore }
            // A written name goes out when it is read after the region, or read inside an
            // enclosing loop ahead of the region, since the next pass reads it: `prev` printed at
            // the loop top before a region that assigns it.
            val outputs = written.filter { name ->
                uses.any { use ->
                    use.name == name && use.role.reads &&
                        (use.start >= end || (loop != null && use.start in loop && use.start < start))
                }
            }
            val rewritten = uses.filter { it.start >= end && it.role.writes && it.name in outputs }.mapTo(HashSet()) { it.name }
            return RegionFlow(inputs, outputs, declared, rewritten)
        }

        /**
         * The write at [write] has run whenever [read] runs: the write's statement comes before
         * the read's in one statement list, and no other list (a branch, a loop body, a nested
         * function) lies between the write and that statement.
         */
        private fun settles(write: SyntaxNode, read: SyntaxNode, isBlock: (SyntaxNode) -> Boolean): Boolean {
            // The read and all its ancestors, to find where the write's chain of parents meets it.
            val readPath = generateSequence(read) { it.parent }.toList()
            var node = write
            while (true) {
                val parent = node.parent ?: return false
                val at = readPath.indexOfFirst { it === parent }
                // at > 0 means the parent is a proper ancestor of the read, so the two paths meet
                // here; at 0 it would be the read node itself.
                if (at > 0) {
                    val readBranch = parent.children.indexOfFirst { it === readPath[at - 1] }
                    // True only when the meeting node is a statement list and the read's branch
                    // lies after the write's; a READ_WRITE use checked against itself gives equal
                    // indexes, so it never settles its own read.
                    return isBlock(parent) && readBranch > parent.children.indexOfFirst { it === node }
                }
                // Climbing out through a list that does not hold the read means the write sat in a
                // branch, loop body or nested function of its own.
                if (isBlock(parent)) return false
                node = parent
            }
        }
    }
}
