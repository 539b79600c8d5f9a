/*
 * Formats printf-style text and epoch-millisecond times as yyyy-MM-dd HH:mm:ss.
 */
package com.melrelix.web.util

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.TimeZone

object Intl {
    private val dateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val utc = TimeZone.getTimeZone("UTC")

    /**
     * Without arguments the text is returned as is, so a literal % needs no escaping.
     */
    fun format(text: String, vararg args: Any?): String = if (args.isEmpty()) text else String.format(text, *args)

    /** Date and time in UTC. */
    fun format(time: Long): String = format(time, utc, false)

    /**
     * Example: 0 in UTC with showZone gives "1970-01-01 00:00:00 UTC".
     */
    fun format(time: Long, zone: TimeZone, showZone: Boolean): String =
        Instant.ofEpochMilli(time).atZone(zone.toZoneId()).format(dateTime) + if (showZone) " " + zone.id else ""
}
