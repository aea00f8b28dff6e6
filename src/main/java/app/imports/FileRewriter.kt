package app.imports

/** A language's part in a move: objections, the new file's header, and the import rewrites. */
interface FileRewriter {
    /** Why the move can't be made, or null. */
    fun checkMove(ctx: MoveContext): String?

    /** The header of a new target file. */
    fun packageHeader(ctx: MoveContext): String

    /** Rewrites the users' imports and fills the context's import lines and notes. */
    fun updateImports(ctx: MoveContext)

    /** The moved text as the target holds it. */
    fun exportIfReferenced(ctx: MoveContext, text: String): String = text
}
