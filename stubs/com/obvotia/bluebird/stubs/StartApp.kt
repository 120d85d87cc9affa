package com.obvotia.bluebird.stubs

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.widget.Spinner
import android.widget.TextView
import com.obvotia.bluebird.MainActivity
import com.obvotia.bluebird.R
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, under Robolectric as the app's host here (mvn test -Dtest=StartApp): plugs the sensor
 * stand-in in, starts MainActivity, answers its USB permission request as the system's dialog would,
 * runs the main looper for a few seconds, prints what the Sensor screen shows and saves a picture of
 * the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val device = SensorStandIn.attach(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        answerPermission(activity, device, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        for (id in listOf(R.id.device_status, R.id.device_device_name, R.id.device_model_number,
                R.id.device_firmware, R.id.device_battery_voltage)) {
            println(activity.findViewById<TextView>(id).text)
        }
        println("Frequency: " + activity.findViewById<Spinner>(R.id.frequency).selectedItem + " Hz")
        println("Threshold: " + activity.findViewById<TextView>(R.id.threshold).text + " g")

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved in target/screen.png")
    }

    companion object {
        /** The system's answer to the app's USB permission request. */
        fun answerPermission(context: Context, device: UsbDevice, granted: Boolean) {
            context.sendBroadcast(Intent("com.obvotia.bluebird.USB_PERMISSION").setPackage(context.packageName)
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
