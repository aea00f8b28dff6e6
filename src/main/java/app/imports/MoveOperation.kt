package app.imports

import com.altatix.refactor.operation.Outcome

/** Moves the top-level declaration at a position to another file, rewriting imports. */
class MoveOperation(
    private val resolver: ContextResolver,
    private val store: TextStore,
    private val index: FileIndex,
    private val root: String,
) {
    suspend fun move(source: SourceContext, offset: Int, targetPath: String): Outcome = TODO("move")
}
