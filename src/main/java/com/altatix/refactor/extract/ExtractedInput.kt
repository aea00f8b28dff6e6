package com.altatix.refactor.extract

/** A name the extracted code reads, with its declared type when one is written. */
data class ExtractedInput(val name: String, val type: String?)
