package app.imports

/** Path and insertion helpers for the rewriters; paths use '/'. */
object PathUtils {
    /** The folder of [path], "" for a file at the root. */
    fun directoryOf(path: String): String = path.substringBeforeLast('/', "")

    fun parentDir(path: String): String = directoryOf(path)

    /** [path] resolved against [dir], as a relative module specifier ("./b", "../c/d"). */
    fun join(dir: String, path: String): String {
        val from = dir.split('/').filter { it.isNotEmpty() }
        val to = normalize(path).split('/').filter { it.isNotEmpty() }
        var common = 0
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

    /** Where a new import line goes in [file]: after its last top-level import, else after its package clause, else the start. */
    fun insertionOffset(file: SourceContext): Int {
        val last = file.file.root.children.lastOrNull { it.type.contains("import") || it.type.contains("package") }
            ?: return 0
        return IndentUtils.lineEnd(file.text, file.endOf(last)).let { if (it < file.text.length) it + 1 else it }
    }

    /** [lines] as text to insert at [offset] of [file], each on a line of its own. */
    fun renderLines(lines: List<String>, file: SourceContext, offset: Int): String {
        val text = lines.joinToString("") { "$it\n" }
        return if (offset > 0 && file.text[offset - 1] != '\n') "\n$text" else text
    }
}
