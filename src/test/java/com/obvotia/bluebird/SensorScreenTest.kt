package com.obvotia.bluebird

import android.content.Intent
import android.hardware.usb.UsbManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.obvotia.bluebird.stubs.SensorStandIn
import com.obvotia.bluebird.stubs.StartApp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SensorScreenTest {
    private val sensor get() = SensorStandIn.sensor

    private fun MainActivity.connected() = findViewById<View>(R.id.record_button).isEnabled &&
        findViewById<View>(R.id.download_button).isEnabled &&
        shadowOf(findViewById<ImageView>(R.id.isOnline).drawable).createdFromResId == R.drawable.online

    private fun downloadLooper() = ShadowLooper.getAllLoopers().filter { it.thread.name == "DownloadThread" }.maxBy { it.thread.id }

    @Test
    fun attachedAtStartIsAskedForAndConnectsOnceGranted() {
        val device = SensorStandIn.attach(RuntimeEnvironment.getApplication())
        val activity = start().get()
        assertEquals(device, activity.mDevice)
        assertFalse(activity.connected())
        StartApp.answerPermission(activity, device, true)
        assertTrue(activity.connected())
    }

    @Test
    fun plugInAndUnplugWhileRunning() {
        val activity = start().get()
        val device = SensorStandIn.attach(activity)
        activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        idle()
        assertEquals(device, activity.mDevice)
        StartApp.answerPermission(activity, device, true)
        idle(1)
        assertEquals("Battery: 3.70 V", activity.text(R.id.device_battery_voltage))

        activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        sensor.voltage = 3.5
        idle(3)
        assertEquals(activity.getString(R.string.state_disconnected), activity.text(R.id.device_status))
        assertFalse(activity.findViewById<View>(R.id.record_button).isEnabled)
        assertFalse(activity.findViewById<View>(R.id.download_button).isEnabled)
        assertEquals(R.drawable.offline, shadowOf(activity.findViewById<ImageView>(R.id.isOnline).drawable).createdFromResId)
        assertEquals("Battery: 3.70 V", activity.text(R.id.device_battery_voltage))
    }

    @Test
    fun grantedPermissionFillsTheScreenFromTheSensor() {
        val device = SensorStandIn.attach(RuntimeEnvironment.getApplication())
        sensor.maxFrequency = 5000
        sensor.frequency = 2000
        sensor.threshold = 35
        val activity = start().get()
        StartApp.answerPermission(activity, device, true)
        assertEquals("Name: BlueBird-01", activity.text(R.id.device_device_name))
        assertEquals("Model: BB-100-A", activity.text(R.id.device_model_number))
        assertEquals("Firmware: 1.2", activity.text(R.id.device_firmware))
        assertEquals("35", activity.text(R.id.threshold))
        assertEquals(activity.getString(R.string.state_connected), activity.text(R.id.device_status))
        val spinner = activity.findViewById<Spinner>(R.id.frequency)
        assertEquals(listOf("100", "500", "1000", "2000", "4000", "5000"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        assertEquals("2000", spinner.selectedItem)
        assertTrue(activity.connected())
    }

    @Test
    fun deniedPermissionSaysSoAndKeepsTheButtonsDisabled() {
        val activity = start(sensor = true, granted = false).get()
        assertEquals(activity.getString(R.string.state_no_usb_permission), activity.text(R.id.device_status))
        assertFalse(activity.findViewById<View>(R.id.record_button).isEnabled)
        assertFalse(activity.findViewById<View>(R.id.download_button).isEnabled)
    }

    @Test
    fun batteryIsReadEachSecondWhileTheSensorScreenShows() {
        val activity = start(sensor = true).get()
        idle(1)
        assertEquals("Battery: 3.70 V", activity.text(R.id.device_battery_voltage))
        sensor.voltage = 3.55
        idle(1)
        assertEquals("Battery: 3.55 V", activity.text(R.id.device_battery_voltage))
        activity.click(R.id.navigation_record)
        sensor.voltage = 3.4
        idle(3)
        assertEquals("Battery: 3.55 V", activity.text(R.id.device_battery_voltage))
        activity.click(R.id.navigation_device)
        assertEquals("Battery: 3.40 V", activity.text(R.id.device_battery_voltage))
    }

    private fun MainActivity.pressRecord(threshold: String): AlertDialog {
        findViewById<Spinner>(R.id.frequency).setSelection(3)
        findViewById<EditText>(R.id.threshold).setText(threshold)
        click(R.id.record_button)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun recordStartsTheSensorWithTheChosenSettings() {
        val activity = start(sensor = true).get()
        val dialog = activity.pressRecord("42")
        assertEquals("Data in the sensor will be erased. Do you want to continue?",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        val before = System.currentTimeMillis() / 1000
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val readBack = Sensor(activity).apply { usbDevice = activity.mDevice }
        assertTrue(readBack.sensorRead(Sensor.SENSOR_SETTING))
        assertEquals(2000, readBack.frequency)
        assertEquals(42, readBack.threshold)
        assertTrue(readBack.record_second.toLong() in before..before + 1)
        assertEquals(activity.getString(R.string.state_recording), activity.text(R.id.device_status))
        assertEquals(activity.getString(R.string.state_recording), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recordSendsNothingWithoutThresholdOrWhenCancelled() {
        val activity = start(sensor = true).get()
        activity.pressRecord("").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(activity.getString(R.string.msg_cant_record), ShadowToast.getTextOfLatestToast())
        activity.pressRecord("42").getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(1000, sensor.frequency)
        assertEquals(20, sensor.threshold)
    }

    private fun MainActivity.download() {
        click(R.id.download_button)
        shadowOf(downloadLooper()).idle()
        idle()
    }

    @Test
    fun downloadSavesTheKeptImpactsAndListsTheRecord() {
        val activity = start(sensor = true).get()
        sensor.startSeconds = 1735700000
        for (peak in listOf(25.0, 30.0, 10.0, 40.0, 50.0, 60.0)) SensorStandIn.impact(peak, 1.5)
        activity.findViewById<View>(R.id.download_button).performClick()
        assertEquals("Cancel", activity.text(R.id.download_button))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.download_progress_bar).visibility)
        shadowOf(downloadLooper()).idle()
        idle()

        val file = File(activity.filesDir, "BlueBird-01_" +
            SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Date(1735700000000)) + ".bir")
        assertEquals(16 + 12 * 5, file.length())
        assertEquals(activity.getString(R.string.state_downloading_done), activity.text(R.id.device_status))
        assertEquals("Download", activity.text(R.id.download_button))
        assertTrue(activity.connected())
        activity.click(R.id.navigation_record)
        assertEquals(file.nameWithoutExtension, activity.text(R.id.record_name))
    }

    @Test
    fun cancelledOrEmptyDownloadSavesNothing() {
        val activity = start(sensor = true).get()
        SensorStandIn.impact(30.0, 1.0)
        val looper = shadowOf(downloadLooper())
        looper.pause()
        activity.click(R.id.download_button)
        activity.click(R.id.download_button)
        looper.unPause()
        looper.idle()
        idle()
        assertEquals(activity.getString(R.string.state_downloading_cancelled), activity.text(R.id.device_status))
        assertTrue(activity.filesDir.listFiles()!!.none { it.extension == "bir" })

        sensor.impacts.clear()
        activity.download()
        assertEquals(activity.getString(R.string.state_downloading_done), activity.text(R.id.device_status))
        assertTrue(activity.filesDir.listFiles()!!.none { it.extension == "bir" })
        activity.click(R.id.navigation_record)
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.record_list).adapter!!.itemCount)
    }

    @Test
    fun aMissingOrUnpluggedSensorReadsNothing() {
        assertFalse(Sensor(RuntimeEnvironment.getApplication()).sensorRead(Sensor.SENSOR_INFOR))
        var device = SensorStandIn.attach(RuntimeEnvironment.getApplication())
        val activity = start().get()
        val usb = shadowOf(activity.getSystemService(UsbManager::class.java))
        usb.removeUsbDevice(device)
        StartApp.answerPermission(activity, device, true)
        assertFalse(activity.connected())
        assertEquals(activity.getString(R.string.state_disconnected), activity.text(R.id.device_status))

        device = SensorStandIn.attach(activity)
        StartApp.answerPermission(activity, device, true)
        usb.removeUsbDevice(device)
        activity.download()
        assertEquals(activity.getString(R.string.state_downloading_failed), activity.text(R.id.device_status))
        assertTrue(activity.filesDir.listFiles()!!.none { it.extension == "bir" })
    }
}
