/*
 * Command-line front end: it reads an optional --root folder, a command, a source file and the
 * command's arguments, runs the command through one Project and prints plain text. All output is
 * buffered and printed once, and the exit code is 0 for success, 1 for usage, and 2 for a
 * RefactorException or a refused outcome. LINE:COL positions become offsets through the file's
 * line index before any operation sees them.
 */
package app.imports

import com.altatix.refactor.form.FormField
import com.altatix.refactor.inline.InlineTarget
import com.altatix.refactor.operation.CodeSpot
import com.altatix.refactor.operation.Outcome
import com.altatix.refactor.plan.Change
import com.altatix.refactor.plan.ChangeKind
import com.altatix.refactor.plan.Contribution
import com.altatix.refactor.rename.RenameJob
import com.altatix.refactor.symbols.SymbolAt
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.system.exitProcess

/**
 * Printed for too few arguments or an unknown command, with exit code 1.
 */
private const val USAGE = """usage: [--root DIR] COMMAND ...
  offers FILE FROM TO
  extract-variable FILE FROM TO [name=N] [expression=I] [all=true|false] [mutable=true|false]
  extract-method FILE FROM TO [name=N]
  inline FILE POS
  rename FILE POS NEW
  move FILE POS TARGET
  places FILE POS
  describe FILE POS
  method FILE POS
positions are LINE:COL, 1-based; files are relative to the project folder"""

/** The commands that take two arguments after FILE. */
private val TWO_ARGUMENTS = setOf("offers", "extract-variable", "extract-method", "rename", "move")

fun main(args: Array<String>) {
    val out = StringBuilder()
    // Output prints only after the command returns; an exception other than RefactorException
    // leaves main before print is reached.
    val code = runBlocking { runCommand(args.toList(), out) }
    print(out)
    exitProcess(code)
}

/** Runs one command on the project folder, writing what it returns to [out]; the exit code. */
suspend fun runCommand(arguments: List<String>, out: StringBuilder): Int {
    var args = arguments
    var root = "."
    // --root counts only as the first argument and only with a value after it; a lone --root is
    // taken as the command and prints usage.
    if (args.firstOrNull() == "--root" && args.size > 1) {
        root = args[1]
        args = args.drop(2)
    }
    // TWO_ARGUMENTS commands need COMMAND FILE plus two more, the rest one more: `rename A.kt 3:5`
    // has three of the four needed, so it prints usage.
    if (args.size < (if (args.firstOrNull() in TWO_ARGUMENTS) 4 else 3)) {
        out.appendLine(USAGE)
        return 1
    }
    val project = Project(File(root).canonicalPath)
    return try {
        // The file path is normalized first, so `./src/../A.kt` is read as `A.kt`; only a
        // RefactorException becomes its message and code 2.
        project.run(args[0], PathUtils.normalize(args[1]), args.drop(2), out)
    } catch (e: RefactorException) {
        out.appendLine(e.message)
        2
    }
}

/** The project folder and the real parts each command runs through. */
private class Project(val root: String) {
    val settings = ProjectSettings.defaults()
    val store = TextStore(root)
    val resolver = ContextResolver(store, settings)
    val session = EditorSession(root, store, settings)

    suspend fun run(command: String, path: String, rest: List<String>, out: StringBuilder): Int {
        // The path must resolve to a source context and also exist as a file under the root, else
        // a 404 RefactorException stops the command.
        val ctx = resolver.resolvePath(path)?.takeIf { File(root, path).isFile } ?: throw RefactorException(404, "`$path` is not a source file refactoring can read.")
        fun lineAndColumn(position: String): List<Int> =
            position.split(':').map { it.toIntOrNull() ?: throw RefactorException(400, "`$position` is not LINE:COL.") }
        fun offset(position: String) = lineAndColumn(position).let { (line, column) -> ctx.base.lines.offsetOf(line, column) }
        fun symbolAt(position: String) =
            lineAndColumn(position).let { (line, column) -> SymbolAt(root, path, ctx.module(), line, column, store) }
        // Arguments after the two positions become key=value choices; a word without '=' maps to
        // an empty value, and a repeated key keeps its last value.
        fun choices() = FieldValues(rest.drop(2).associate { it.substringBefore('=') to it.substringAfter('=', "") })
        return when (command) {
            "offers" -> {
                val spot = CodeSpot(offset(rest[0]), offset(rest[1]))
                // Both extractions are asked about the same span; a null offer is dropped, and
                // finding none still exits 0.
                val offers = listOfNotNull(ExtractVariableOperation().createOffer(ctx, spot), ExtractMethodOperation().createOffer(ctx, spot))
                offers.forEach { out.appendLine(it.label) }
                if (offers.isEmpty()) out.appendLine("Nothing to extract here.")
                0
            }
            "extract-variable", "extract-method" -> {
                val spot = CodeSpot(offset(rest[0]), offset(rest[1]))
                val operation = if (command == "extract-method") ExtractMethodOperation() else ExtractVariableOperation()
                // The plan prints its subject, range and fields before apply runs with the
                // choices; printOutcome gives the exit code.
                val plan = operation.buildPlan(ctx, spot, session)
                out.appendLine("${plan.subject} at ${plan.range}")
                printFields(plan.fields(), out)
                printOutcome(plan.apply(choices()), out)
            }
            "inline" -> {
                // Inline looks at an empty span at the position, and every branch exits 0.
                when (val found = InlineTarget.find(ctx, CodeSpot(offset(rest[0]), offset(rest[0])))) {
                    is InlineTarget.Function -> out.appendLine(
                        "function `${ctx.textOf(found.name)}`, " + if (found.declared) "declared here" else "called here",
                    )
                    is InlineTarget.Local -> out.appendLine(
                        "local `${ctx.textOf(found.asked)}` at ${at(ctx, found.asked)}, declared at ${at(ctx, found.declaration)}, " +
                            "in ${found.scope.type} at ${at(ctx, found.scope)}",
                    )
                    null -> out.appendLine("Nothing to inline here.")
                }
                0
            }
            "rename" -> {
                val node = ctx.nodeAt(offset(rest[0]), offset(rest[0]))
                // Only a node whose type names an identifier can be renamed; anything else is a
                // 422.
                if ("identifier" !in node.type) throw RefactorException(422, "There is no name to rename at ${rest[0]}.")
                val job = RenameJob(symbolAt(rest[0]), ctx.textOf(node), rest[1], store, RenameJob.Options(dynamic = true))
                val contributor = DynamicReferenceContributor(FileIndex(settings), SyntaxTreeSource(), settings)
                val supported = contributor.supports(job)
                out.appendLine("dynamic references: " + if (supported) "supported" else "not supported for ${ctx.analyzer.title}")
                // Changes are printed only for a supported job; otherwise only the support line is
                // printed.
                if (supported) printChanges(listOf(contributor.contribute(job)), out)
                0
            }
            "move" -> printOutcome(MoveOperation(resolver, store, FileIndex(settings), root).move(ctx, offset(rest[0]), PathUtils.normalize(rest[1])), out)
            "places" -> {
                val lookup = session.placeLookup()
                val symbol = symbolAt(rest[0])
                val places = lookup.findPlaces(symbol, false).places
                places.forEach { out.appendLine("${it.path}:${it.range}") }
                if (places.isEmpty()) out.appendLine("No places found.")
                out.appendLine("declared: " + (lookup.findPlace(symbol)?.let { "${it.path}:${it.range}" } ?: "not found"))
                0
            }
            "describe" -> {
                val at = offset(rest[0])
                val text = ctx.text
                // The word is found by scanning identifier characters both ways from the offset:
                // inside `fooBar` of `a.fooBar`, start stops after the dot and end after the last
                // letter.
                var start = at
                while (start > 0 && WordSearch.isIdentChar(text[start - 1])) start--
                var end = at
                while (end < text.length && WordSearch.isIdentChar(text[end])) end++
                val description = SymbolDescriber.describe(path, text, at, text.substring(start, end))
                out.appendLine("${description.kind} ${description.name}")
                0
            }
            "method" -> {
                val at = offset(rest[0])
                // With no name here the message prints and `return 0` leaves run itself, not just
                // this branch.
                val (name, declared) = SymbolTarget.findNameAt(ctx, CodeSpot(at, at), true) ?: run {
                    out.appendLine("No method here.")
                    return 0
                }
                val target = SymbolTarget.locate(ctx, name, declared, emptyMap(), session, resolver)
                out.appendLine(
                    "method `${target.file.textOf(target.nameNode)}` declared at ${target.file.path}:${at(target.file, target.nameNode)}" +
                        if (declared) ", here" else ", used here",
                )
                0
            }
            else -> {
                out.appendLine(USAGE)
                1
            }
        }
    }

    private fun at(ctx: SourceContext, node: SyntaxNode) = ctx.base.lines.range(ctx.startOf(node), ctx.endOf(node)).let {
        "${it.startLine}:${it.startColumn}"
    }

    private fun printFields(fields: List<FormField>, out: StringBuilder) {
        // Names print with their suggestions, choices with every option, toggles with their seed
        // and label, and facts as one label: value line each.
        for (field in fields) when (field) {
            is FormField.Name -> out.appendLine("${field.id}: ${field.value} (suggested: ${field.suggestions.joinToString(", ")})")
            is FormField.Choice -> {
                out.appendLine("${field.id}: ${field.value}")
                field.options.forEach { out.appendLine("  ${it.value}: ${it.label} (${it.detail})") }
            }
            is FormField.Toggle -> out.appendLine("${field.id}: ${field.seed} (${field.label})")
            is FormField.Facts -> field.items.forEach { out.appendLine("${it.label}: ${it.value}") }
        }
    }

    private fun printOutcome(outcome: Outcome, out: StringBuilder): Int {
        out.appendLine(outcome.title)
        outcome.warnings.forEach { out.appendLine("warning: $it") }
        // Only facts fields print; a refusal comes after warnings and facts and returns 2 without
        // printing any change.
        outcome.fields.filterIsInstance<FormField.Facts>().forEach { printFields(listOf(it), out) }
        outcome.refusal?.let {
            out.appendLine("refused: $it")
            return 2
        }
        printChanges(outcome.contributions, out)
        return 0
    }

    /** Each change, then each changed file with its changes applied. */
    private fun printChanges(contributions: List<Contribution>, out: StringBuilder) {
        // Changes of all contributions are grouped per file, in the order the files first appear.
        val byFile = LinkedHashMap<String, MutableList<Change>>()
        for (contribution in contributions) for ((file, changes) in contribution.changesByFile) byFile.getOrPut(file) { mutableListOf() } += changes
        if (byFile.isEmpty()) out.appendLine("No changes.")
        for ((file, changes) in byFile) for (change in changes) {
            // Only dynamic changes carry a certainty mark, in lower case.
            val marks = if (change.kind == ChangeKind.DYNAMIC) " (dynamic, ${change.certainty.name.lowercase()})" else ""
            out.appendLine("$file:${change.range} \"${change.oldText}\" -> \"${change.newText}\"$marks")
        }
        for ((file, changes) in byFile) {
            // Each file's current text from the store is changed in memory only, for printing.
            val text = StringBuilder(store.readText(file).text)
            // Applying from the last start backwards keeps earlier offsets valid: with changes at
            // 10..12 and 30..35, replacing 30..35 first leaves offset 10 in place.
            for (change in changes.sortedByDescending { it.range.start }) text.replace(change.range.start, change.range.end, change.newText)
            out.appendLine("--- $file")
            out.append(text)
            if (!text.endsWith("\n")) out.appendLine()
        }
    }
}
