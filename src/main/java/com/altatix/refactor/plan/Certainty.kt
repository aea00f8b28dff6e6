/*
 * How sure a planned change is: certain or only possible.
 */
package com.altatix.refactor.plan

enum class Certainty { CERTAIN, POSSIBLE }
