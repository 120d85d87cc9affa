/*
 * Shows a USB sensor's identity, status and battery level, and lets the user start a recording or
 * download stored records. Connection changes arrive through onUpdateStatus, which reads device
 * info and settings into DeviceViewModel, and the LiveData observers set up in onCreateView push
 * those values into the view. A one-second battery poll runs on the main looper and is stopped
 * while a recording is configured or a download runs. Downloads run on a separate HandlerThread,
 * and the saved file's path reaches the main thread through mainUIHandler, which publishes it as
 * the "new_record" fragment result.
 */
package com.obvotia.bluebird.ui.device

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import com.obvotia.bluebird.R
import com.obvotia.bluebird.Sensor
import com.obvotia.bluebird.databinding.FragmentDeviceBinding
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Parallel tables where freqTexts[i] labels freqValues[i]. Index 0 holds -1 and an empty label, so
 * spinner lists are sliced from index 1 and a spinner position is one less than the index here;
 * e.g. 1000 is at index 3 and at spinner position 2.
 */
private val freqValues = arrayListOf(-1, 100, 500, 1000, 2000, 4000, 5000, 10000)
private val freqTexts = arrayListOf("", "100", "500", "1000", "2000", "4000", "5000", "10000")

class DeviceFragment : Fragment() {
    companion object {
        const val TAG = "DeviceFragment"
        /**
         * Argument keys read in onCreate: the two flags seed isPermitted and isConnected, and
         * ARG_DEVICE carries the UsbDevice parcelable.
         */
        const val ARG_PERMIT = "isPermitted"
        const val ARG_CONNECT = "isConnected"
        const val ARG_DEVICE = "Device"
        const val NEW_RECORD = "com.android.obvotia.NEW_RECORD"
        const val ACTION_USB_PERMISSION = "com.android.obvotia.USB_PERMISSION"
        /**
         * Outcome codes of a download: downloadRunnable maps each to a status text and toast, and
         * StartDownload returns one.
         */
        const val DOWNLOAD_SUCCESS = 0
        const val DOWNLOAD_CANCELLED = 1
        const val DOWNLOAD_FAILED = 2
    }

    private lateinit var mUsbManager: UsbManager
    private var mDevice: UsbDevice? = null
    private lateinit var mPermissionIntent: PendingIntent
    private lateinit var _sensor: Sensor
    private var newRecordFile: File? = null

    private lateinit var deviceViewModel: DeviceViewModel

    private var _binding: FragmentDeviceBinding? = null
    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding
        get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        deviceViewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)

        savedInstanceState?.apply {
            val frequency = getInt("Frequency")
            val threshold = getString("Threshold")
        }
        // With arguments, both flags and the device come from them; without, both flags start
        // false and no device is set.
        arguments?.apply {
            deviceViewModel.isPermitted.value = requireArguments().getBoolean(ARG_PERMIT)
            deviceViewModel.isConnected.value = requireArguments().getBoolean(ARG_CONNECT)
            // Whenever arguments are supplied, ARG_DEVICE must hold a UsbDevice; a null or other
            // value makes this cast throw.
            mDevice = requireArguments().getParcelable<Parcelable>(ARG_DEVICE) as UsbDevice
            _sensor.usbDevice = mDevice
        } ?: run {
            deviceViewModel.isPermitted.value = false
            deviceViewModel.isConnected.value = false
        }

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        _binding = FragmentDeviceBinding.inflate(inflater, container, false)
        val root: View = binding.root

        binding.downloadProgressBar.visibility = View.GONE

        deviceViewModel.deviceName.observe(viewLifecycleOwner) {
            binding.deviceDeviceName.text = it
        }
        deviceViewModel.deviceStatus.observe(viewLifecycleOwner) {
            binding.deviceStatus.text = it
        }
        deviceViewModel.deviceModel.observe(viewLifecycleOwner) {
            binding.deviceModelNumber.text = it
        }
        deviceViewModel.firmwareVersion.observe(viewLifecycleOwner) {
            binding.deviceFirmware.text = it
        }
        deviceViewModel.batteryVoltage.observe(viewLifecycleOwner) {
            binding.deviceBatteryVoltage.text = it
        }
        deviceViewModel.threshold.observe(viewLifecycleOwner) {
            binding.threshold.setText(it.toString())
        }
        // Drives the download button's two roles: while true it reads Cancel and the record button
        // is disabled, so no recording can start mid-download.
        deviceViewModel.downloading.observe(viewLifecycleOwner) {
            if (it) {
                binding.downloadProgressBar.visibility = View.VISIBLE
                binding.downloadButton.text = "Cancel"
                binding.downloadButton.isEnabled = true
                binding.recordButton.isEnabled = false
            } else {
                binding.downloadProgressBar.visibility = View.GONE
                binding.downloadButton.text = "Download"
                binding.downloadButton.isEnabled = true
                binding.recordButton.isEnabled = true
            }
        }
        binding.isOnline.setImageResource(R.drawable.offline)
        // Connection state picks the online icon and status text, and enables or disables both
        // action buttons.
        deviceViewModel.isConnected.observe(viewLifecycleOwner) {
            if (it) {
                binding.isOnline.setImageResource(R.drawable.online)
                deviceViewModel.deviceStatus.value = getString(R.string.state_connected)
            } else {
                binding.isOnline.setImageResource(R.drawable.offline)
                deviceViewModel.deviceStatus.value = getString(R.string.state_disconnected)
            }
            binding.recordButton.isEnabled = it
            binding.downloadButton.isEnabled = it
        }
        // Only a refusal is shown here; a granted permission leaves the status set by the
        // isConnected observer.
        deviceViewModel.isPermitted.observe(viewLifecycleOwner) {
            if (!it) {
                deviceViewModel.deviceStatus.value = getString(R.string.state_no_usb_permission)
            }
        }
        deviceViewModel.batteryVoltage.observe(viewLifecycleOwner) {
            binding.deviceBatteryVoltage.text = it
        }

        binding.recordButton.setOnClickListener {
            // Recording erases the sensor's stored data, so it starts only after the user
            // confirms; setCancelable(false) stops back or an outside tap from dismissing the
            // dialog.
            val alertDialog = AlertDialog.Builder(this@DeviceFragment.requireContext())
                    .setMessage("Data in the sensor will be erased. Do you want to continue?")
                    .setPositiveButton("Continue") { _, _ ->
                        if (this@DeviceFragment.StartRecord()) {
                            deviceViewModel.deviceStatus.value = getString(R.string.state_recording)
                            Toast.makeText(context, getString(R.string.state_recording), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(context, getString(R.string.msg_cant_record), Toast.LENGTH_LONG).show()
                        }
                    }
                    .setNegativeButton("Cancel", null)
            alertDialog.setCancelable(false)
            alertDialog.show()
        }
        binding.downloadButton.setOnClickListener {
            // The button text selects the action: it matches download_button while idle and reads
            // Cancel while downloading.
            if (binding.downloadButton.text == getString(R.string.download_button)) {

                binding.downloadProgressBar.progress = 0
                deviceViewModel.downloading.value = true
                deviceViewModel.deviceStatus.value = getString(R.string.state_downloading)
                // Pauses the battery poll so it issues no sensor reads during the download;
                // downloadRunnable resumes it when it finishes.
                _stopVoltageTask()

                // A new handler is built on each click; downloadHandlerThread must already be
                // started, which onCreateView does, for its looper to exist.
                downloadHandler = Handler(downloadHandlerThread.looper)
                val ret = downloadHandler?.post(downloadRunnable)
                if (ret == true) {
                    Log.d("Download", "download handler posted")
                } else {
                    Log.d("Download", "download handler not posted")
                }

            } else {
                // Cancelling only clears the flag; the download loop checks it before each chunk,
                // ends with DOWNLOAD_CANCELLED and then posts its own status text.
                deviceViewModel.downloading.value = false
                deviceViewModel.deviceStatus.value = ""
            }
        }
        // _sensor, mUsbManager and the poll handler are created here, so onUpdateStatus,
        // StartRecord and the download rely on onCreateView having run.
        _sensor = Sensor(requireContext())

        mUsbManager = requireActivity().getSystemService(Context.USB_SERVICE) as UsbManager
        // Immutable broadcast carrying ACTION_USB_PERMISSION, usable as the callback of a USB
        // permission request.
        mPermissionIntent = PendingIntent.getBroadcast(
                activity,
                0,
                Intent(ACTION_USB_PERMISSION),
                PendingIntent.FLAG_IMMUTABLE
        )
        batteryVoltageHandler = Handler(Looper.getMainLooper())

        downloadHandlerThread.start()
        return root
    }

    override fun onResume() {
        super.onResume()
        // Resumes the poll when both flags agree: connected and permitted, or disconnected with
        // permission false or unset. The task reads the sensor only when both are true, so in the
        // second case it just reschedules itself.
        if (deviceViewModel.isConnected.value == (deviceViewModel.isPermitted.value == true)) {
            _resumeVoltageTask()
        }
    }

    // Entry point for connection changes. When connected and permitted it reads device info and
    // settings into the view model and resumes the battery poll; otherwise it marks the device
    // disconnected and stops the poll. A null device keeps the previous one, and the view must
    // exist because binding is written.
    fun onUpdateStatus(connected: Boolean, permitted: Boolean, device: UsbDevice?) {
        deviceViewModel.isPermitted.value = permitted
        if (device != null) {
            mDevice = device
            _sensor.usbDevice = device
        }
        if (connected and permitted) {
            // 'C' (67): device info
            if (_sensor.sensorRead(Sensor.SENSOR_INFOR)) {
                // Index of the sensor's maximum rate in freqValues; e.g. 2000 gives 4, so the
                // spinner offers 100, 500, 1000 and 2000. A rate not in the table gives -1, and
                // the range 1..-1 yields an empty list.
                deviceViewModel.frequencyIndex.value =
                        freqValues.indexOf(_sensor.max_frequency)
                binding.frequency.adapter =
                        ArrayAdapter(
                                requireContext(),
                                R.layout.spinner_item,
                                freqTexts.slice(1..deviceViewModel.frequencyIndex.value!!)
                        )
                deviceViewModel.deviceName.value =
                        getString(R.string.name) + ": " + (if (_sensor.sensor_name == "") getString(R.string.name_unknown) else _sensor.sensor_name)
                deviceViewModel.firmwareVersion.value =
                        "${getString(R.string.firmware)}: ${_sensor.firmware_version[0]}.${_sensor.firmware_version[1]}"
                deviceViewModel.deviceModel.value =
                        getString(R.string.model_number) + ": ${_sensor.model_number}"
                deviceViewModel.isConnected.value = true
            } else deviceViewModel.isConnected.value = false
            // 'S' (83): recording settings
            if (_sensor.sensorRead(Sensor.SENSOR_SETTING)) {
                deviceViewModel.threshold.value = _sensor.threshold
                // Stored as an index into freqValues; the spinner position is that index minus one
                // because the spinner list starts at freqTexts[1], e.g. 500 gives index 2 and
                // position 1.
                deviceViewModel.frequency.value =
                        freqValues.indexOf(
                                _sensor.frequency
                        )
                binding.frequency.setSelection(deviceViewModel.frequency.value!! - 1)
            }
            _resumeVoltageTask()
        } else {
            deviceViewModel.isConnected.value = false
            // A sensor that is there but refused shows the permission status over the disconnected one.
            if (device != null) deviceViewModel.isPermitted.value = permitted
            _stopVoltageTask()
        }
    }

    private var downloadHandler: Handler? = null
    private val downloadHandlerThread = HandlerThread("DownloadThread")
    // Download loop run on downloadHandlerThread. After the first SENSOR_DOWNLOAD read with true,
    // number_record holds the record total; each later read adds record_num records until a read
    // reports none or the total is reached, and then saveToFile stores the data. LiveData written
    // from this thread goes through postValue.
    private val downloadRunnable = object : Runnable {
        override fun run() {
            val downloadStartTime = System.currentTimeMillis()
            var downloadStatus = DOWNLOAD_SUCCESS
            // Single pass, since the loop condition is false. When isConnected is not true no read
            // is made and the status stays DOWNLOAD_SUCCESS, as it also does when number_record is
            // 0.
            do {
                if (deviceViewModel.isConnected.value == true) {
                    // 'D' (68): record download
                    if (_sensor.sensorRead(Sensor.SENSOR_DOWNLOAD, true)) {
                        if (_sensor.number_record > 0U) {
                            var recordReceived = 0
                            while (true) {
                                // Checked before every chunk, so a cancel from the button takes
                                // effect within one read.
                                if (deviceViewModel.downloading.value == false) {
                                    downloadStatus= DOWNLOAD_CANCELLED
                                    break
                                }
                                if (_sensor.sensorRead(Sensor.SENSOR_DOWNLOAD)) {
                                    // A zero-sized chunk or reaching number_record ends the
                                    // download normally.
                                    if ((_sensor.record_num != 0) && (recordReceived.toUInt() < _sensor.number_record)) {
                                        recordReceived += _sensor.record_num
                                        // Progress in percent: 250 of 1000 records gives 25; the
                                        // float divisor keeps the division from truncating to 0.
                                        binding.downloadProgressBar.progress =
                                                (recordReceived / _sensor.number_record.toFloat() * 100).toInt()
                                        Log.d(TAG, "record received: $recordReceived, number_record: ${_sensor.number_record}")
                                    } else {
                                        deviceViewModel.downloading.postValue(false)
                                        newRecordFile = _sensor.saveToFile()
                                        break
                                    }
                                } else {
                                    // A failed read counts as a lost connection; the isConnected
                                    // observer then disables both buttons.
                                    deviceViewModel.isConnected.postValue(false)
                                    downloadStatus = DOWNLOAD_FAILED
                                    break
                                }
                            }
                        }
                    } else {
                        deviceViewModel.isConnected.postValue(false)
                        downloadStatus = DOWNLOAD_FAILED
                    }
                }
            } while (false)
            // Posted for every outcome, so the button returns to Download and recording is
            // re-enabled.
            deviceViewModel.downloading.postValue(false)
            when (downloadStatus) {
                DOWNLOAD_SUCCESS -> {
                    deviceViewModel.deviceStatus.postValue(getString(R.string.state_downloading_done))
                    Toast.makeText(context, getString(R.string.state_downloading_done), Toast.LENGTH_LONG).show()

                    val message = Message()
                    // Carries the saved path to the main thread, or an empty string when
                    // newRecordFile is null.
                    message.obj = newRecordFile?.absolutePath ?: ""
                    mainUIHandler.sendMessage(message)
                }
                DOWNLOAD_CANCELLED -> {
                    deviceViewModel.deviceStatus.postValue(getString(R.string.state_downloading_cancelled))
                    Toast.makeText(context, getString(R.string.state_downloading_cancelled), Toast.LENGTH_LONG).show()
                }
                DOWNLOAD_FAILED -> {
                    deviceViewModel.deviceStatus.postValue(getString(R.string.state_downloading_failed))
                    Toast.makeText(context, getString(R.string.state_downloading_failed), Toast.LENGTH_LONG).show()
                }
            }
            // Restarts the poll stopped by the download click; the post lands on the main looper.
            _resumeVoltageTask()
            val downloadTime = System.currentTimeMillis() - downloadStartTime
            Log.d("Download time", downloadTime.toString())
            // Drops any further pending runs of this runnable on the download handler.
            downloadHandler?.removeCallbacks(this)
        }
    }
    // Runs on the main looper and publishes the path under request key "new_record" with bundle
    // key "new_record_file".
    val mainUIHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // msg.obj carries the path of the downloaded record file
            setFragmentResult("new_record", bundleOf("new_record_file" to msg.obj as String))
        }

    }

    private var isReadVoltage = false
    private var batteryVoltageHandler: Handler? = Handler(Looper.getMainLooper())
    // Battery poll on the main looper: reads SENSOR_VOLTAGE only when connected, permitted and a
    // device is set, and shows it with two decimals (3.7 becomes ": 3.70 V" after the battery
    // label). It reposts itself after 1000 ms whether or not the read worked, so it runs until
    // _stopVoltageTask removes it.
    private val updateBatteryTask = object : Runnable {
        override fun run() {
            isReadVoltage = true
            if (deviceViewModel.isConnected.value!! and deviceViewModel.isPermitted.value!!
                and (mDevice != null)
            ) {
                // 'V' (86): battery voltage
                if (_sensor.sensorRead(Sensor.SENSOR_VOLTAGE)) {
                    deviceViewModel.batteryVoltage.value =
                        getString(R.string.battery) + String.format(": %.2f V", _sensor.voltage)
                }
            }
            isReadVoltage = false
            batteryVoltageHandler?.postDelayed(this, 1000L)
        }
    }

    // removeCallbacks drops every pending post of the poll, including its self-scheduled next run.
    private fun _stopVoltageTask() {
        batteryVoltageHandler?.removeCallbacks(updateBatteryTask)
    }

    private fun _resumeVoltageTask() {
        batteryVoltageHandler?.post(updateBatteryTask)
    }

    // Applies the spinner rate and typed threshold to the sensor and sends SENSOR_CONFIG, pausing
    // the poll for the write. A non-numeric threshold returns false before any write; a failed
    // write marks the device disconnected and leaves the poll stopped.
    fun StartRecord() : Boolean{

        _stopVoltageTask()

        // Maps the selected label back to its rate, e.g. "1000" sits at index 3 of freqTexts,
        // giving 1000.
        _sensor.frequency = freqValues[freqTexts.indexOf(binding.frequency.selectedItem.toString())]
        val threshold = binding.threshold.text.toString().toIntOrNull()
        if (threshold == null) {
            _resumeVoltageTask()
            return false
        }
        _sensor.threshold = threshold
        // 'A' (65): start recording
        if (_sensor.sensorWrite(Sensor.SENSOR_CONFIG)) {
            _resumeVoltageTask()
        } else {
            deviceViewModel.isConnected.value = false
            return false
        }
        return true
    }
    // Runs the same download loop as downloadRunnable on Dispatchers.IO and returns its DOWNLOAD_*
    // code instead of showing toasts or sending a fragment result; a saved file is left in
    // newRecordFile.
    suspend fun StartDownload() : Int {

        return withContext(Dispatchers.IO) {
            var downloadStatus = DOWNLOAD_SUCCESS
            run {
                if (deviceViewModel.isConnected.value == true) {
                    if (_sensor.sensorRead(Sensor.SENSOR_DOWNLOAD, true)) {
                        if (_sensor.number_record > 0U) {
                            var recordReceived = 0
                            while (true) {
                                if (deviceViewModel.downloading.value == false) {
                                    downloadStatus = DOWNLOAD_CANCELLED
                                    break
                                }
                                if (_sensor.sensorRead(Sensor.SENSOR_DOWNLOAD)) {
                                    if ((_sensor.record_num != 0) && (recordReceived.toUInt() < _sensor.number_record)) {
                                        recordReceived += _sensor.record_num
                                        binding.downloadProgressBar.progress =
                                            (recordReceived / _sensor.number_record.toFloat() * 100).toInt()
                                        Log.d(TAG, "record received: $recordReceived, number_record: ${_sensor.number_record}")
                                    } else {
                                        deviceViewModel.downloading.value = false
                                        newRecordFile = _sensor.saveToFile()
                                        break
                                    }
                                } else {
                                    deviceViewModel.isConnected.value = false
                                    downloadStatus = DOWNLOAD_FAILED
                                    break
                                }
                            }
                        }
                    } else {
                        deviceViewModel.isConnected.value = false
                        downloadStatus = DOWNLOAD_FAILED
                    }
                }
            }
            binding.downloadButton.text = "Download"
            deviceViewModel.downloading.value = false
            downloadStatus
        }
    }
    // The poll stops whenever the fragment is paused, hidden or loses its view, and restarts in
    // onResume and when shown again.
    override fun onPause() {
        _stopVoltageTask()
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {_stopVoltageTask()} else{_resumeVoltageTask()}
        super.onHiddenChanged(hidden)
    }
    // From here until the next onCreateView, binding must not be read.
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null

        _stopVoltageTask()
    }

}
