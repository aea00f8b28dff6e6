/*
 * Test helpers that write path-to-text pairs into a fresh temporary directory, then run the
 * command entry point against it, capturing its exit code and printed output.
 */
package app.imports

import kotlinx.coroutines.runBlocking
import java.nio.file.Files

/** A project folder holding [files] (path to text). */
fun project(vararg files: Pair<String, String>): String {
    val root = Files.createTempDirectory("project").toFile()
    // Parent directories are created first so nested paths such as "src/a.kt" can be written.
    for ((path, text) in files) root.resolve(path).apply { parentFile.mkdirs() }.writeText(text)
    return root.path
}

/** Runs the start on [root]: its exit code and what it printed. */
fun run(root: String, vararg args: String): Pair<Int, String> {
    val out = StringBuilder()
    // The root is passed first, ahead of the caller's arguments.
    val code = runBlocking { runCommand(listOf("--root", root) + args, out) }
    return code to out.toString()
}
