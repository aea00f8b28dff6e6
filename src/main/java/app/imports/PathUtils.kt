/*
 * String helpers the rewriters use for '/'-separated paths and import placement: folder and
 * relative-path arithmetic, where a new import line goes in a parsed file, and the blank lines
 * that set it off.
 */
package app.imports

/** Path and insertion helpers for the rewriters; paths use '/'. */
object PathUtils {
    /** The folder of [path], "" for a file at the root. */
    fun directoryOf(path: String): String = path.substringBeforeLast('/', "")

    /** [path] resolved against [dir], as a relative module specifier ("./b", "../c/d"). */
    fun join(dir: String, path: String): String {
        val from = dir.split('/').filter { it.isNotEmpty() }
        val to = normalize(path).split('/').filter { it.isNotEmpty() }
        var common = 0
        // The last segment of the target is never counted as shared: from `src/a` to `src/b/c` one
        // segment is common, giving `../b/c`.
        while (common < from.size && common < to.size - 1 && from[common] == to[common]) common++
        val up = from.size - common
        val rest = to.drop(common).joinToString("/")
        return if (up == 0) "./$rest" else "../".repeat(up) + rest
    }

    /** [path] with `.` and `..` segments resolved. */
    fun normalize(path: String): String {
        val parts = ArrayDeque<String>()
        for (part in path.split('/')) when (part) {
            "", "." -> {}
            ".." -> if (parts.isNotEmpty() && parts.last() != "..") parts.removeLast() else parts.addLast(part)
            else -> parts.addLast(part)
        }
        return parts.joinToString("/")
    }

    /**
     * Where a new import line goes in [file]: after its last top-level import, else after its package
     * clause, else after the comments and module docstring it opens with, else the start.
     */
    fun insertionOffset(file: SourceContext): Int {
        val children = file.file.root.children
        val last = children.lastOrNull { it.type.contains("import") || it.type.contains("package") }
            ?: children.takeWhile { it.isComment() || (it.type == "expression_statement" && it.children.singleOrNull()?.type == "string") }.lastOrNull()
            ?: return 0
        // Some grammars end an import list after the blank lines that follow it.
        val end = file.text.substring(0, file.endOf(last)).trimEnd().length
        return IndentUtils.lineEnd(file.text, end).let { if (it < file.text.length) it + 1 else it }
    }

    /**
     * [lines] as text to insert at [offset] of [file], each on a line of its own, set off by a blank
     * line from a package clause just above and from code just below.
     */
    fun renderLines(lines: List<String>, file: SourceContext, offset: Int): String {
        val source = file.text
        val previous = if (offset > 0) source.substring(IndentUtils.lineStart(source, offset - 1), offset).trim() else ""
        val next = source.substring(offset, IndentUtils.lineEnd(source, offset)).trim()
        // A newline is added when the offset is mid-line, and a blank line when the line above is
        // a package clause; a blank line follows unless the next line is empty or another import.
        val before = (if (offset > 0 && source[offset - 1] != '\n') "\n" else "") + (if (previous.startsWith("package")) "\n" else "")
        val after = if (next.isNotEmpty() && !next.startsWith("import") && !next.startsWith("from ")) "\n" else ""
        return before + lines.joinToString("") { "$it\n" } + after
    }
}
