/*
 * Carries one move from MoveOperation to a file rewriter: the fixed facts of the move as
 * constructor values, plus lists filled while it runs. MoveOperation never adds to importLines or
 * localImportLines itself; it reads them after the rewriter's calls and passes notes on as the
 * outcome's warnings.
 */
package app.imports

import com.altatix.refactor.move.MoveUser
import com.altatix.refactor.plan.BaseText

/** One move of [declaration] (named [moduleName]) from [source] to [targetPath], as the rewriters see it. */
class MoveContext(
    val source: SourceContext,
    val declaration: SyntaxNode,
    val moduleName: String,
    val targetPath: String,
    /** The target file, when it exists. */
    val otherSource: SourceContext?,
    val users: List<MoveUser>,
    /** Names the moved code uses. */
    val movedSymbols: Set<String>,
    /** Names of the source the moved code still needs from it. */
    val newImports: List<String>,
    /** The source still uses the moved name. */
    val isCyclic: Boolean,
    val builder: ContributionBuilder,
) {
    /**
     * targetBase below is BaseText.NEW when there is no target file.
     */
    val base: BaseText get() = source.base

    /** The target file's text. */
    val targetBase: BaseText get() = otherSource?.base ?: BaseText.NEW

    /** Import lines for the target. */
    val importLines = mutableListOf<String>()

    /** Import lines for the source. */
    val localImportLines = mutableListOf<String>()
    val notes = mutableListOf<String>()
}
