/*
 * Hosts a bottom-navigation shell that switches between a device-status screen and a record list,
 * and opens a plot screen when a record is chosen. Two broadcast receivers follow USB attach and
 * detach events and the outcome of permission requests, pass connection status to the device
 * fragment, and keep the matched device in mDevice. mCurrentFragment is the shared state that
 * picks the visible fragment, the toolbar title, whether the plot menu is inflated and what Back
 * does. It is saved and restored when the activity is recreated. Both receivers are registered in
 * onCreate and unregistered in onDestroy, so those calls must stay paired.
 */
package com.obvotia.bluebird

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.obvotia.bluebird.databinding.ActivityMainBinding
import com.obvotia.bluebird.ui.device.DeviceFragment
import com.obvotia.bluebird.ui.plot.PlotFragment
import com.obvotia.bluebird.ui.record.RecordFragment
import com.obvotia.bluebird.ui.record.record_item.RecordElement
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * These screen ids are stored in mCurrentFragment and in the saved state, and they only need to be
 * distinct from each other.
 */
private const val RECORD_FRAGMENT = 1
private const val PLOT_FRAGMENT = 2
/**
 * Zero is also the initial value of mCurrentFragment, so before onCreate runs the activity counts
 * as being on the device screen.
 */
private const val DEVICE_FRAGMENT = 0
private const val TAG = "MainActivity"
/**
 * This one action string both builds the permission PendingIntent and filters
 * mUsbPermissionReceiver, so the two must use the same value.
 */
private const val ACTION_USB_PERMISSION = "com.obvotia.bluebird.USB_PERMISSION"

class MainActivity : AppCompatActivity(), RecordFragment.OnListFragmentInteractionListener {
    private lateinit var binding: ActivityMainBinding
    private lateinit var navView: BottomNavigationView
    private var fm: FragmentManager = supportFragmentManager
    private var mCurrentFragment = 0
    /**
     * After recreation onCreate replaces both with the instances found by tag, so these fresh
     * instances are shown only on a first launch.
     */
    private var mDeviceFragment = DeviceFragment()
    private var mRecordFragment = RecordFragment()
    /**
     * This is set when a matching device is found or permission is granted, and because it is
     * lateinit, reads must check isInitialized as the detach log does.
     */
    lateinit var mDevice: UsbDevice

    /**
     * On attach this receiver rescans the whole device list instead of reading the device from the
     * intent.
     */
    private val mUsbReceiver: BroadcastReceiver = object: BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action: String? = intent.action
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED == action) {
                val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
                val deviceList: HashMap<String, UsbDevice> = usbManager.deviceList
                // Only the first device whose vendor and product ids match gets a permission
                // request, and its result arrives later in mUsbPermissionReceiver.
                for (device in deviceList.values) {
                    if (device.vendorId == 1155  && device.productId == 22305) {
                        mDevice = device
                        // FLAG_MUTABLE lets the system add EXTRA_DEVICE and
                        // EXTRA_PERMISSION_GRANTED to the intent it sends back.
                        usbManager.requestPermission(
                            device,
                            PendingIntent.getBroadcast(this@MainActivity, 0, Intent(ACTION_USB_PERMISSION).setPackage(this@MainActivity.packageName), PendingIntent.FLAG_MUTABLE)
                        )
                        break
                    }
                }
            }
            else if(UsbManager.ACTION_USB_DEVICE_DETACHED == action){
                // The detach of any USB device resets the device screen to not permitted and not
                // connected, without checking which device was removed.
                mDeviceFragment.onUpdateStatus(permitted = false, connected = false, device = null)
                Log.d(TAG, "device ${if (::mDevice.isInitialized) mDevice else null} is detached")
            }
        }
    }

    private val mUsbPermissionReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ACTION_USB_PERMISSION == intent.action) {
                synchronized(this) {
                    // The device can be null here, and the status is still forwarded with that
                    // null.
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    // A missing extra defaults to false, so an incomplete intent counts as a
                    // denial.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) == true) {
                        // mDevice is overwritten only when the intent carries a device.
                        device?.apply {
                            mDevice = device
                        }
                        mDeviceFragment.onUpdateStatus(permitted = true, connected = true, device = device)
                        Log.d(TAG, "permission granted for device $device")
                    } else {
                        mDeviceFragment.onUpdateStatus(permitted = false, connected = false, device = device)
                        Log.d(TAG, "permission denied for device $device")
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the screen id is saved, because the FragmentManager restores the fragments
        // themselves and onCreate looks them up by tag.
        outState.putInt("current_fragment", mCurrentFragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        navView = findViewById(R.id.nav_view)
        setSupportActionBar(findViewById(R.id.toolbar))

        // Switching tabs only hides and shows the two long-lived fragments, so their state
        // survives the switch.
        navView.setOnItemSelectedListener {
            when (it.itemId) {
                R.id.navigation_record -> {
                    fm.beginTransaction().hide(mDeviceFragment).show(mRecordFragment).commit()
                    mCurrentFragment = RECORD_FRAGMENT
                    supportActionBar?.setTitle("Record")
                }
                R.id.navigation_device -> {
                    // The transaction runs only when coming from another screen, so reselecting
                    // the device tab commits nothing, but the title is set either way.
                    if (mCurrentFragment == RECORD_FRAGMENT || mCurrentFragment == PLOT_FRAGMENT) {
                        fm.beginTransaction().hide(mRecordFragment).show(mDeviceFragment).commit()
                        mCurrentFragment = DEVICE_FRAGMENT
                    }
                    supportActionBar?.setTitle("Sensor")
                }
            }
            true
        }

        // This receiver is registered on the activity context and must be matched by the
        // unregisterReceiver call in onDestroy.
        with(IntentFilter()) {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            registerReceiver(mUsbReceiver, this)
        }
        with(IntentFilter(ACTION_USB_PERMISSION)) {
            ContextCompat.registerReceiver(this@MainActivity, mUsbPermissionReceiver, this, ContextCompat.RECEIVER_NOT_EXPORTED)
        }

        // On a first launch both fragments are added once under the tags "record" and "device" so
        // they can be found after recreation, and only the device one is shown.
        if (savedInstanceState == null) {
            fm.beginTransaction().add(R.id.nav_host_fragment_activity_main,
                mRecordFragment, "record").hide(mRecordFragment).commit()
            fm.beginTransaction().add(R.id.nav_host_fragment_activity_main,
                mDeviceFragment, "device").show(mDeviceFragment).commit()
            mCurrentFragment = DEVICE_FRAGMENT
            navView.visibility = View.VISIBLE
        }
        else {
            // These casts throw if a tag is missing, so the tags must match the ones used on a
            // first launch.
            mRecordFragment = fm.findFragmentByTag("record") as RecordFragment
            mDeviceFragment = fm.findFragmentByTag("device") as DeviceFragment
            mCurrentFragment = savedInstanceState.getInt("current_fragment")
            navView.visibility = View.VISIBLE
            if (mCurrentFragment == DEVICE_FRAGMENT) {
                fm.beginTransaction().hide(mRecordFragment).show(mDeviceFragment).commit()
            }
            else if (mCurrentFragment == RECORD_FRAGMENT) {
                fm.beginTransaction().hide(mDeviceFragment).show(mRecordFragment).commit()
            }
            else {
                // Any other saved id, such as PLOT_FRAGMENT, hides both tab fragments and the
                // bottom bar, matching the layout onListFragmentInteraction sets up.
                navView.visibility = View.GONE
                fm.beginTransaction().hide(mRecordFragment).hide(mDeviceFragment).commit()
            }
        }
        // Every screen other than the device screen gets the "Record" title, including the plot
        // screen.
        supportActionBar?.setTitle(if (mCurrentFragment == DEVICE_FRAGMENT) "Sensor" else "Record")

        // letting activity detect already attached device if any
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList: HashMap<String, UsbDevice> = usbManager.deviceList
        for (device in deviceList.values) {
            // This uses the same id match as the attach receiver, and only the first match is
            // asked for permission.
            if (device.vendorId == 1155  && device.productId == 22305) {
                val permissionIntent = PendingIntent.getBroadcast(this, 0, Intent(ACTION_USB_PERMISSION).setPackage(packageName), PendingIntent.FLAG_MUTABLE)
                mDevice = device
                usbManager.requestPermission(device, permissionIntent)
                break;
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The plot menu is inflated only while the plot screen is current, and each
        // invalidateOptionsMenu call after mCurrentFragment changes reruns this method.
        when(mCurrentFragment) {
            PLOT_FRAGMENT -> {
                menuInflater.inflate(R.menu.plot_menu, menu)
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            // This item is consumed without doing anything.
            R.id.menu_setting -> {
                true
            }
            R.id.menu_plot_back -> {
                // Popping every back-stack entry reverses the plot transaction, removing the plot
                // fragment and showing the record list again.
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                mCurrentFragment = RECORD_FRAGMENT
                navView.visibility = View.VISIBLE
                supportActionBar?.setTitle("Record")
                invalidateOptionsMenu()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        when(mCurrentFragment) {
            // Back on the plot screen does the same as the plot-back menu item, and every other
            // screen falls through to the default handling.
            PLOT_FRAGMENT -> {
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                mCurrentFragment = RECORD_FRAGMENT
                navView.visibility = View.VISIBLE
                supportActionBar?.setTitle("Record")
                invalidateOptionsMenu()
            }
            else -> super.onBackPressed()
        }
    }

    override fun onListFragmentInteraction(item: RecordElement.RecordItem) {
        // The record's file is parsed during this call, and the plot fragment is built from the
        // parsed data.
        val data = RecordFragment.parseFile(item.file)
        val plotFragment = PlotFragment(data)
        navView.visibility = View.GONE

        // The transaction is added to the back stack so that a single pop undoes both the hide and
        // the add.
        fm.beginTransaction()
            .hide(mRecordFragment)
            .add(R.id.nav_host_fragment_activity_main, plotFragment)
            .show(plotFragment)
            .addToBackStack(null)
            .commit()
        mCurrentFragment = PLOT_FRAGMENT
        // This rebuilds the options menu so the plot menu appears.
        invalidateOptionsMenu()
    }

    override fun onDestroy() {
        // Both receivers are unregistered on this same context, including the permission receiver
        // that was registered through ContextCompat.
        unregisterReceiver(mUsbReceiver)
        unregisterReceiver(mUsbPermissionReceiver)

        super.onDestroy()
    }
}
