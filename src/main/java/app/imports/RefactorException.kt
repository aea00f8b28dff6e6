package app.imports

/** A refusal to refactor, with its HTTP-like [status]. */
class RefactorException(val status: Int, message: String) : Exception(message)
