/*
 * One labelled value listed in a Facts field of a form.
 */
package com.altatix.refactor.form

data class FormItem(val label: String, val value: String)
