package app.imports

/**
 * Maps between UTF-16 string indices and UTF-8 byte offsets, which is what the syntax nodes
 * report. For ASCII they coincide, so the table is only built when the source actually contains
 * non-ASCII text.
 */
class ByteOffsetMap(source: String) {
    /** utf8Offsets[charIndex] = byte offset; utf8Offsets[length] = total bytes. Null when ASCII. */
    private val utf8Offsets: IntArray?

    init {
        var ascii = true
        run {
            var i = 0
            while (i < source.length) {
                if (source[i].code >= 0x80) {
                    ascii = false
                    break
                }
                i++
            }
        }
        utf8Offsets = if (ascii) {
            null
        } else {
            val offsets = IntArray(source.length + 1)
            var byteOffset = 0
            var i = 0
            while (i < source.length) {
                offsets[i] = byteOffset
                val c = source[i]
                when {
                    // A valid surrogate pair is one 4-byte code point, and both halves map to its
                    // start byte. For "a😀", the offsets are [0, 1, 1, 5].
                    c.isHighSurrogate() && i + 1 < source.length && source[i + 1].isLowSurrogate() -> {
                        offsets[i + 1] = byteOffset
                        byteOffset += 4
                        i += 2
                        continue
                    }
                    c.code < 0x80 -> byteOffset += 1
                    c.code < 0x800 -> byteOffset += 2
                    // An unpaired surrogate counts as one byte.
                    c.isSurrogate() -> byteOffset += 1
                    else -> byteOffset += 3
                }
                i++
            }
            offsets[source.length] = byteOffset
            offsets
        }
    }

    /**
     * charIndex must lie in 0..length. When a table exists, anything else throws.
     */
    fun charToByte(charIndex: Int): Int = utf8Offsets?.get(charIndex) ?: charIndex

    fun byteToChar(byteIndex: Int): Int {
        val offsets = utf8Offsets ?: return byteIndex
        // Smallest char index whose byte offset is >= byteIndex.
        var lo = 0
        var hi = offsets.size - 1
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            // A byte inside a multibyte character resolves to the next character. For "é!", the
            // offsets are [0, 2, 3], so byte 1 gives char 1. Shared pair offsets resolve to the
            // high surrogate.
            if (offsets[mid] >= byteIndex) hi = mid else lo = mid + 1
        }
        return lo
    }
}
