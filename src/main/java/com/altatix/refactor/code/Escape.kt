package com.altatix.refactor.code

/** A way code leaves or reaches outside the statements it stands in. */
enum class Escape { RETURN, BREAK, CONTINUE, AWAIT, YIELD, SELF }
