/*
 * Walks every node below the given one and keeps those the analyzer gives a role, with their text
 * and their start and end offsets.
 */
package app.imports

import com.altatix.refactor.flow.NameUse

/** Every identifier below a node that has a role, in source order. */
object NameUseCollector {
    fun collect(node: SyntaxNode, file: SourceFile, analyzer: ExtractAnalyzer): List<NameUse> =
        node.walk().mapNotNull { identifier ->
            analyzer.roleOf(identifier, file)?.let {
                NameUse(file.textOf(identifier), file.startOf(identifier), file.endOf(identifier), it, identifier)
            }
        }.toList()
}
