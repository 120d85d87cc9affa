package com.obvotia.bluebird.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.obvotia.bluebird.R

/**
 * View binding of fragment_device: a field per view that DeviceFragment uses.
 */
class FragmentDeviceBinding(val root: LinearLayout) {
    val isOnline: ImageView = root.findViewById(R.id.isOnline)
    val deviceStatus: TextView = root.findViewById(R.id.device_status)
    val deviceDeviceName: TextView = root.findViewById(R.id.device_device_name)
    val deviceModelNumber: TextView = root.findViewById(R.id.device_model_number)
    val deviceFirmware: TextView = root.findViewById(R.id.device_firmware)
    val deviceBatteryVoltage: TextView = root.findViewById(R.id.device_battery_voltage)
    val frequency: Spinner = root.findViewById(R.id.frequency)
    val threshold: EditText = root.findViewById(R.id.threshold)
    val recordButton: Button = root.findViewById(R.id.record_button)
    val downloadButton: Button = root.findViewById(R.id.download_button)
    val downloadProgressBar: ProgressBar = root.findViewById(R.id.download_progress_bar)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentDeviceBinding(inflater.inflate(R.layout.fragment_device, parent, attachToParent) as LinearLayout)
    }
}
