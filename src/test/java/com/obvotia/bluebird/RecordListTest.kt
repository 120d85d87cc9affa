package com.obvotia.bluebird

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.jjoe64.graphview.GraphView
import com.jjoe64.graphview.series.BaseSeries
import com.obvotia.bluebird.ui.record.RecordFragment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordListTest {
    private val folder get() = RuntimeEnvironment.getApplication().filesDir

    /** A record as Sensor.saveToFile writes it: the 16-byte header, then 12 bytes per impact. */
    private fun record(name: String, vararg impacts: Triple<Int, Int, Int>): File {
        val data = ByteBuffer.allocate(16 + 12 * impacts.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(impacts.size).putInt(1735700000).putInt(250000).putShort(5000).putShort(20)
        for ((millis, peakTenths, velocityHundredths) in impacts) {
            data.putInt(1735700000 + millis / 1000).putInt(millis % 1000 * 1000)
                .putShort(peakTenths.toShort()).putShort(velocityHundredths.toShort())
        }
        return File(folder, "$name.bir").apply { writeBytes(data.array()) }
    }

    private fun twoRecords() {
        record("first", Triple(100, 250, 120), Triple(600, 400, 80), Triple(1500, 310, 200))
        record("second", Triple(0, 220, 50), Triple(2000, 900, 300))
    }

    private fun openList(): MainActivity {
        twoRecords()
        return start().get().apply { click(R.id.navigation_record) }
    }

    private val MainActivity.list get() = findViewById<RecyclerView>(R.id.record_list)

    private fun MainActivity.row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun MainActivity.contextMenu(position: Int, item: Int) {
        row(position).performLongClick()
        idle()
        val menu = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView
        val index = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == item }
        shadowOf(menu).performItemClick(index)
        idle()
    }

    @Before
    fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))

    @Test
    fun listShowsEachRecordFileAndEachNewRecord() {
        val activity = openList()
        assertEquals(2, activity.list.adapter!!.itemCount)
        val row = activity.row(0)
        assertEquals("first", row.findViewById<TextView>(R.id.record_name).text)
        assertEquals("01/01/2025 02:53:20", row.findViewById<TextView>(R.id.record_date).text)
        assertEquals("3", row.findViewById<TextView>(R.id.record_size).text)
        assertEquals("5000", row.findViewById<TextView>(R.id.record_frequency).text)

        activity.supportFragmentManager.setFragmentResult("new_record", bundleOf("new_record_file" to ""))
        idle()
        assertEquals(2, activity.list.adapter!!.itemCount)
        val third = record("third", Triple(0, 300, 100))
        activity.supportFragmentManager.setFragmentResult("new_record", bundleOf("new_record_file" to third.absolutePath))
        idle()
        assertEquals(3, activity.list.adapter!!.itemCount)
        activity.supportFragmentManager.setFragmentResult("new_record", bundleOf("new_record_file" to third.absolutePath))
        idle()
        assertEquals(3, activity.list.adapter!!.itemCount)
    }

    private fun MainActivity.rename(position: Int, name: String) {
        contextMenu(position, R.id.menu_rename)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.new_name)!!.setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun renameRenamesTheFileAndTheRow() {
        val activity = openList()
        activity.rename(0, "renamed")
        assertTrue(File(folder, "renamed.bir").exists())
        assertFalse(File(folder, "first.bir").exists())
        assertEquals("renamed", activity.row(0).findViewById<TextView>(R.id.record_name).text)
    }

    @Test
    fun renameThatFailsSaysSo() {
        val activity = openList()
        activity.rename(1, "no/such/folder")
        assertEquals("Can't rename second.bir", ShadowToast.getTextOfLatestToast())
        assertTrue(File(folder, "second.bir").exists())
        assertEquals("second", activity.row(1).findViewById<TextView>(R.id.record_name).text)
    }

    @Test
    fun deleteRemovesTheFileAndTheRow() {
        val activity = openList()
        activity.contextMenu(0, R.id.menu_delete)
        assertFalse(File(folder, "first.bir").exists())
        assertEquals(1, activity.list.adapter!!.itemCount)
        assertEquals("second", activity.row(0).findViewById<TextView>(R.id.record_name).text)
    }

    @Test
    fun exportCopiesTheFileIntoDownloads() {
        val activity = openList()
        activity.contextMenu(1, R.id.menu_export)
        val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "second.bir")
        assertTrue(copy.readBytes().contentEquals(File(folder, "second.bir").readBytes()))
        assertEquals("Exported to " + copy.absolutePath, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareSendsAFileProviderUri() {
        val activity = openList()
        activity.contextMenu(0, R.id.menu_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.obvotia.bluebird.fileprovider", uri.authority)
        assertTrue(activity.contentResolver.openInputStream(uri)!!.readBytes().contentEquals(File(folder, "first.bir").readBytes()))
    }

    private fun MainActivity.points(plot: Int) =
        (findViewById<GraphView>(plot).series[0] as BaseSeries<*>).getValues(-1e12, 1e12).asSequence().map { it.x to it.y }.toList()

    @Test
    fun tappingARecordPlotsItAndBackReturnsToTheList() {
        val activity = openList()
        activity.row(0).performClick()
        idle()
        assertEquals(listOf(1735700000.1 to 25.0, 1735700000.6 to 40.0, 1735700001.5 to 31.0),
            activity.points(R.id.acceleration_plot).map { (x, y) -> Math.round(x * 10) / 10.0 to y })
        assertEquals(listOf(0.8 to 40.0, 1.2 to 25.0, 2.0 to 31.0), activity.points(R.id.peakg_vc_plot))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.nav_view).visibility)
        shadowOf(activity).clickMenuItem(R.id.menu_plot_back)
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nav_view).visibility)
        assertEquals("Record", activity.supportActionBar!!.title)
        assertTrue(activity.list.isShown)

        activity.row(1).performClick()
        idle()
        assertTrue(shadowOf(activity).optionsMenu.findItem(R.id.menu_plot_back).isVisible)
        activity.onBackPressed()
        idle()
        assertTrue(activity.list.isShown)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nav_view).visibility)
    }

    @Test
    fun plotDropsImpactsThatAreNotLaterThanTheLastOne() {
        record("again", Triple(500, 200, 100), Triple(500, 300, 150), Triple(100, 400, 90), Triple(900, 500, 120))
        val activity = start().get()
        activity.click(R.id.navigation_record)
        activity.row(0).performClick()
        idle()
        assertEquals(listOf(20.0, 50.0), activity.points(R.id.acceleration_plot).map { it.second })
        assertEquals(listOf(40.0, 20.0, 50.0, 30.0), activity.points(R.id.peakg_vc_plot).map { it.second })
    }

    @Test
    fun parseFileOfAHeaderOnlyGivesEmptyLists() {
        val data = RecordFragment.parseFile(record("empty"))
        assertEquals(setOf("ImpactIndex", "Timestamp", "Impact", "PeakG", "VelocityChange"), data.keys)
        assertTrue(data.values.all { it.isEmpty() })
    }
}
