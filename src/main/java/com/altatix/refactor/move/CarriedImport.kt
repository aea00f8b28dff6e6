package com.altatix.refactor.move

/** One import line of a file and the name it brings in. */
data class CarriedImport(val line: String, val name: String?)
