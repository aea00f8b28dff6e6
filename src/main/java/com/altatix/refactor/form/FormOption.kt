/*
 * A Choice field's option: value, label, detail and its text range.
 */
package com.altatix.refactor.form

import com.altatix.refactor.plan.TextRange

data class FormOption(val value: String, val label: String, val detail: String, val range: TextRange)
