package com.altatix.refactor.symbols

import com.altatix.refactor.server.FoundPlace

/** Places found, whether the list was cut short, and how they were found. */
data class Places(val places: List<FoundPlace>, val truncated: Boolean, val source: String)
