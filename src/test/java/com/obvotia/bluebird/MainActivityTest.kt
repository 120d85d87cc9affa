package com.obvotia.bluebird

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jjoe64.graphview.GraphView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun MainActivity.shows(id: Int) = findViewById<View>(id)?.isShown == true

    @Test
    fun opensOnTheSensorScreenAndTheTabsSwitchScreens() {
        val activity = start().get()
        assertEquals("Sensor", activity.supportActionBar!!.title)
        assertTrue(activity.shows(R.id.nav_view) && activity.shows(R.id.device_status))
        activity.click(R.id.navigation_record)
        assertEquals("Record", activity.supportActionBar!!.title)
        assertTrue(activity.shows(R.id.record_list) && !activity.shows(R.id.device_status))
        activity.click(R.id.navigation_device)
        assertEquals("Sensor", activity.supportActionBar!!.title)
        assertTrue(activity.shows(R.id.device_status) && !activity.shows(R.id.record_list))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationKeepsTheCurrentScreen() {
        File(RuntimeEnvironment.getApplication().filesDir, "r.bir").writeBytes(
            ByteArray(16) + byteArrayOf(1, 0, 0, 0, 0, 0, 0, 0, 100, 0, 50, 0) + byteArrayOf(2, 0, 0, 0, 0, 0, 0, 0, 120, 0, 60, 0))
        var app = start().recreate()
        assertTrue(app.get().shows(R.id.device_status))

        app.get().click(R.id.navigation_record)
        app = app.recreate()
        idle()
        assertEquals("Record", app.get().supportActionBar!!.title)
        assertTrue(app.get().shows(R.id.record_list) && app.get().shows(R.id.nav_view))

        app.get().findViewById<RecyclerView>(R.id.record_list).getChildAt(0).performClick()
        idle()
        app = app.recreate()
        idle()
        val activity = app.get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.nav_view).visibility)
        assertTrue(activity.shows(R.id.acceleration_plot) && !activity.shows(R.id.record_list))
        assertEquals(2.0, activity.findViewById<GraphView>(R.id.acceleration_plot).series[0].highestValueX, 0.0)
    }
}
