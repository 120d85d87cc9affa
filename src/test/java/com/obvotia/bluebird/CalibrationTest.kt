package com.obvotia.bluebird

import org.junit.Assert.assertEquals
import org.junit.Test

class CalibrationTest {
    @Test
    fun textIsOffsetsThenSlopesThenIntercepts() {
        assertEquals("1.0,2.0,3.0,4.5,5.5,6.5,-7.0,-8.0,-9.0",
            Calibration(1f, 2f, 3f, 4.5f, 5.5f, 6.5f, -7f, -8f, -9f).toString())
    }
}
