package app.imports

/**
 * Identifier-boundary search. A match only counts when the characters immediately before and
 * after it are not identifier characters, so finding `user` never matches inside `superuser`.
 */
object WordSearch {
    /** [startIndex] is inclusive, [endIndex] exclusive. */
    fun findWordOccurrences(text: String, word: String, startIndex: Int = 0, endIndex: Int = text.length): List<Int> {
        // An empty word would match at every index, so it yields no matches.
        if (word.isEmpty()) return emptyList()
        val matches = ArrayList<Int>()
        var index = text.indexOf(word, startIndex)
        // indexOf results only grow, so once one match runs past endIndex, no later one fits.
        while (index >= 0 && index + word.length <= endIndex) {
            // Boundary checks go by the full code point, not the UTF-16 unit, so a surrogate
            // pair is judged as one character.
            val leftOk = index == 0 || !isIdentCodePoint(Character.codePointBefore(text, index))
            // The right boundary is judged against the whole text, so a character just past
            // endIndex can reject a match.
            val rightOk = index + word.length == text.length ||
                !isIdentCodePoint(Character.codePointAt(text, index + word.length))
            if (leftOk && rightOk) {
                matches.add(index)
                // Resuming after a hit keeps matches from overlapping. A rejected candidate
                // advances by only one character.
                index = text.indexOf(word, index + word.length)
            } else {
                index = text.indexOf(word, index + 1)
            }
        }
        return matches
    }

    fun isIdentChar(char: Char): Boolean =
        char.isLetterOrDigit() || char == '_' || char == '$'

    /** [isIdentChar] for a full code point. */
    fun isIdentCodePoint(codePoint: Int): Boolean =
        Character.isLetterOrDigit(codePoint) || codePoint == '_'.code || codePoint == '$'.code
}
