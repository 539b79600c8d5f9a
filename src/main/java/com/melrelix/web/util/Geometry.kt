package com.melrelix.web.util

import kotlin.math.abs
import kotlin.math.hypot

object Geometry {
    data class Point(var x: Double, var y: Double)

    data class Rectangle(val x: Double, val y: Double, val width: Double, val height: Double)

    class Line(var start: Point, var end: Point) {
        /** Moves the start towards the end by [d]; unchanged when the line is shorter than 2·|d|. */
        fun moveStart(d: Double) {
            move(start, d)?.let { start = it }
        }

        /** Moves the end along start→end by [d] (negative: back towards the start); unchanged when the line is shorter than 2·|d|. */
        fun moveEnd(d: Double) {
            move(end, d)?.let { end = it }
        }

        private fun move(point: Point, d: Double): Point? {
            val dx = end.x - start.x
            val dy = end.y - start.y
            val length = hypot(dx, dy)
            if (length == 0.0 || length < 2 * abs(d)) return null
            return Point(point.x + dx * d / length, point.y + dy * d / length)
        }
    }
}
