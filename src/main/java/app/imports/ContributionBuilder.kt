package app.imports

import com.altatix.refactor.plan.BaseText
import com.altatix.refactor.plan.Certainty
import com.altatix.refactor.plan.Change
import com.altatix.refactor.plan.ChangeGroup
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.plan.Origin

/**
 * Collects text changes per key and assembles them into a [Contribution] for one [ChangeGroup].
 *
 * - [addSpan] — replace the range `start until end` of a text.
 * - [addLine] — insert text at one offset, replacing nothing.
 * - [addDeclaration] — record a declared key and insert its text into a new text.
 * - [addUsage] — record a used key without changing its text.
 *
 * Offsets index the [BaseText] registered first for a key.
 */
class ContributionBuilder(
    private val origin: Origin,
    private val group: ChangeGroup,
) {
    private val texts = LinkedHashMap<String, BaseText>()
    private val changesByKey = LinkedHashMap<String, MutableList<Span>>()
    private val declared = LinkedHashSet<String>()
    private val used = LinkedHashSet<String>()

    fun addSpan(
        key: String,
        text: BaseText,
        start: Int,
        end: Int,
        replacement: String,
        kind: ChangeKind = ChangeKind.CODE,
        certainty: Certainty = Certainty.CERTAIN,
    ): ContributionBuilder {
        // Only the first text given for a key is kept. Later spans for that key are read against
        // it, whatever text they were passed with.
        texts.putIfAbsent(key, text)
        changesByKey.getOrPut(key) { mutableListOf() }.add(Span(start, end, replacement, kind, certainty))
        return this
    }

    /** Insert [replacement] at offset [line] as an empty span. */
    fun addLine(
        key: String,
        text: BaseText,
        line: Int,
        replacement: String,
        kind: ChangeKind = ChangeKind.CODE,
    ): ContributionBuilder = addSpan(key, text, line, line, replacement, kind)

    /** Record [key] as declared and insert [replacement] at the start of a new text. */
    fun addDeclaration(key: String, replacement: String): ContributionBuilder {
        // If the key already has a text, this insert lands at offset 0 of that text, not of
        // BaseText.NEW.
        declared += key
        return addSpan(key, BaseText.NEW, 0, 0, replacement, ChangeKind.DECLARATION)
    }

    /** Record [key] as used without adding a change to its text. */
    fun addUsage(key: String, text: BaseText): ContributionBuilder {
        texts.putIfAbsent(key, text)
        used += key
        // The empty list lets toContribution find the key's text. The key is then dropped from the
        // change map but stays in usedQuals.
        changesByKey.getOrPut(key) { mutableListOf() }
        return this
    }

    val isEmpty: Boolean get() = changesByKey.values.all { it.isEmpty() } && used.isEmpty()

    /**
     * Assemble the [Contribution]. Spans are sorted by start, inserts first; an insert merges with
     * the next span at the same start, their texts concatenated in order. Keys left without
     * changes are dropped from the change map.
     */
    fun toContribution(): Contribution {
        val changesByFile = LinkedHashMap<String, List<Change>>()
        for ((key, spans) in changesByKey) {
            val text = texts.getValue(key)
            // The sort is stable, so spans with equal start and length keep the order they were
            // added.
            val ordered = spans.sortedWith(compareBy({ it.start }, { it.end - it.start })) // inserts first
            val merged = ArrayList<Span>(ordered.size)
            for (span in ordered) {
                val last = merged.lastOrNull()
                // Only an insert absorbs the span after it. Example: insert "a" at 5, then replace
                // 5..8 with "b", gives one span 5..8 with text "ab" and the second span's kind and
                // certainty.
                if (last != null && last.start == span.start && last.end == last.start) {
                    merged[merged.lastIndex] = Span(span.start, span.end, last.text + span.text, span.kind, span.certainty)
                } else {
                    merged += span
                }
            }
            // Each span must lie within its key's text, or substring throws.
            changesByFile[key] = merged.map { span ->
                Change(
                    range = text.lines.range(span.start, span.end),
                    oldText = text.text.substring(span.start, span.end),
                    newText = span.text,
                    kind = span.kind,
                    certainty = span.certainty,
                    origin = origin,
                    groupId = group.id,
                )
            }
        }
        return Contribution(
            changesByFile = changesByFile.filterValues { it.isNotEmpty() },
            groups = listOf(group),
            declaredQuals = declared,
            usedQuals = used,
        )
    }

    private class Span(
        val start: Int,
        val end: Int,
        val text: String,
        val kind: ChangeKind,
        val certainty: Certainty,
    )
}
