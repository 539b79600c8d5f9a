/*
 * Pairs an optional amount with a unit; period is null without an amount.
 */
package com.melrelix.web.data

import com.melrelix.core.Period

data class PeriodBean(val value: Int?, val unit: Period.Unit, val minValue: Int = 0, val maxValue: Int = Int.MAX_VALUE) {
    val period get() = value?.let { Period(it, unit) }
}
