/*
 * Builds, once at class initialisation, an unmodifiable map of every time zone id the JVM reports,
 * kept in the order getAvailableIDs returns them, plus a ready UTC zone.
 */
package com.melrelix.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public final class TimeUtils {
    /** Every available time zone by id. */
    public static final Map<String, TimeZone> timeZones;
    public static final TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");

    static {
        Map<String, TimeZone> zones = new LinkedHashMap<>();
        for (String id : TimeZone.getAvailableIDs()) {
            zones.put(id, TimeZone.getTimeZone(id));
        }
        timeZones = Collections.unmodifiableMap(zones);
    }

    private TimeUtils() {
    }
}
