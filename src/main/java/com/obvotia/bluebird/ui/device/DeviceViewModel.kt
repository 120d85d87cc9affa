/*
 * Holds the device screen's state as LiveData owned by DeviceFragment's scope; the fragment writes
 * these values and its observers render them, with text fields starting as bare labels and both
 * flags false.
 */
package com.obvotia.bluebird.ui.device

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DeviceViewModel : ViewModel() {
    /**
     * Index of the sensor's maximum rate in freqValues, bounding the rate spinner's list.
     */
    val frequencyIndex = MutableLiveData<Int>().apply {
        value = 0
    }
    val deviceName = MutableLiveData<String>().apply {
        value = "Name: "
    }
    val deviceModel = MutableLiveData<String>().apply {
        value = "Model: "
    }
    val firmwareVersion = MutableLiveData<String>().apply {
        value = "Firmware: "
    }
    val batteryVoltage = MutableLiveData<String>().apply {
        value = "Battery: "
    }

    val deviceStatus = MutableLiveData<String>().apply {
        value = "Sensor is not connected"
    }

    val isPermitted = MutableLiveData<Boolean>().apply {
        value = false
    }
    val isConnected = MutableLiveData<Boolean>().apply {
        value = false
    }
    /**
     * No initial value; both are set only by a successful settings read, and frequency holds an
     * index into freqValues rather than a rate.
     */
    val threshold = MutableLiveData<Int>()
    val frequency = MutableLiveData<Int>()
    var downloading = MutableLiveData<Boolean>().apply {
        value = false
    }
}
