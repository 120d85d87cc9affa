package com.obvotia.bluebird

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.obvotia.bluebird.stubs.SensorStandIn
import com.obvotia.bluebird.stubs.StartApp
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as its launcher does, optionally with the sensor stand-in plugged in and permitted. */
fun start(sensor: Boolean = false, granted: Boolean = true): ActivityController<MainActivity> {
    val device = if (sensor) SensorStandIn.attach(RuntimeEnvironment.getApplication()) else null
    val app = Robolectric.buildActivity(MainActivity::class.java).setup()
    if (device != null) StartApp.answerPermission(app.get(), device, granted)
    return app
}

fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun MainActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

