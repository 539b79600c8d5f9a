/*
 * Null-tolerant readers for Gson objects: a missing key or a JSON null gives a null string or a
 * zero number.
 */
package com.melrelix.web.util

import com.google.gson.JsonObject
import java.math.RoundingMode

fun JsonObject.getString(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

/** A number rounded to [precision] decimals; 0 when missing. */
private fun JsonObject.getNumber(key: String, precision: Int): Double =
    get(key)?.takeUnless { it.isJsonNull }?.asBigDecimal?.setScale(precision, RoundingMode.HALF_UP)?.toDouble() ?: 0.0

/**
 * Rounding is done on the decimal value, so an x of 1.005 with precision 2 reads as 1.01.
 */
fun JsonObject.getPoint(precision: Int) = Geometry.Point(getNumber("x", precision), getNumber("y", precision))

fun JsonObject.getRectangle(precision: Int) = Geometry.Rectangle(
    getNumber("x", precision), getNumber("y", precision), getNumber("width", precision), getNumber("height", precision)
)

/** Copies the given keys that [from] holds. */
fun JsonObject.addProperties(from: JsonObject, vararg keys: String) {
    // deepCopy keeps the two objects from sharing element instances.
    keys.forEach { key -> from.get(key)?.let { add(key, it.deepCopy()) } }
}
