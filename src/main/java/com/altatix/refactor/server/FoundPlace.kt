/*
 * A place found in the project: file path and text range.
 */
package com.altatix.refactor.server

import com.altatix.refactor.plan.TextRange

data class FoundPlace(val path: String, val range: TextRange)
