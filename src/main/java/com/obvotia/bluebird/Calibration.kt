/*
 * Holds nine mutable calibration values, an offset, slope and intercept for each of x, y and z,
 * and prints them as one comma-separated line in that order.
 */
package com.obvotia.bluebird

class Calibration(
    var xOffset: Float,
    var yOffset: Float,
    var zOffset: Float,
    var xSlope: Float,
    var ySlope: Float,
    var zSlope: Float,
    var xIntercept: Float,
    var yIntercept: Float,
    var zIntercept: Float,
) {
    override fun toString() = "$xOffset,$yOffset,$zOffset,$xSlope,$ySlope,$zSlope,$xIntercept,$yIntercept,$zIntercept"

    companion object {}
}
