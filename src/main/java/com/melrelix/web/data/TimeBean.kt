package com.melrelix.web.data

import java.time.LocalTime

data class TimeBean(val hour: Int?, val minute: Int?, val second: Int?) {
    /** The time, or null unless all three parts are in range. */
    val time: LocalTime?
        get() = if (hour != null && minute != null && second != null && hour in 0..23 && minute in 0..59 && second in 0..59)
            LocalTime.of(hour, minute, second) else null
}
