package com.obvotia.bluebird.stubs

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the USB impact sensor (vendor 1155, product 22305), a device that can't be had here.
 * It is a Robolectric shadow of UsbDeviceConnection (set in robolectric.properties) that answers the
 * app's 64-byte requests from the state of the plugged-in sensor: 'C' details, 'S' settings,
 * 'V' battery, 'D' download header and records, 'A' start recording. attach() builds the sensor's
 * UsbDevice and plugs it into Robolectric's UsbManager; impact() is a knock on the sensor.
 */
@Implements(UsbDeviceConnection::class)
class SensorStandIn {
    /** The sensor's state: its details, battery, recording settings and the impacts it kept. */
    class State {
        var name = "BlueBird-01"
        var model = "BB-100-A"
        var serial = "00001234"
        var firmware = byteArrayOf(1, 2)
        var hardware = byteArrayOf(1, 0)
        var memoryKiB = 64
        var diameterTenthsCm = 60
        var weightTenthsG = 450
        var maxAcceleration = 400
        var maxFrequency = 10000
        var voltage = 3.70
        var frequency = 1000
        var threshold = 20
        var startSeconds = 0L
        var startMicros = 0L
        val impacts = mutableListOf<ByteArray>()
        var handedOut = 0
    }

    // Sensor writes a request, then reads its reply on a new connection.
    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        // An unplugged sensor answers nothing.
        if (RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java).deviceList.isEmpty()) return -1
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            reply = answer(buffer)
            return if (reply == null) -1 else length
        }
        val answer = reply ?: return -1
        reply = null
        answer.copyInto(buffer)
        return answer.size
    }

    companion object {
        var sensor = State()
        private var reply: ByteArray? = null

        /** Plugs a new sensor in and returns its UsbDevice: one interface, endpoint 0 IN, endpoint 1 OUT. */
        fun attach(context: Context): UsbDevice {
            sensor = State()
            val usbInterface = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0)
            usbInterface.setEndpoints(arrayOf(
                UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
            val configuration = UsbConfiguration(1, null, 0, 0)
            configuration.setInterfaces(arrayOf(usbInterface))
            val serial = sensor.serial
            val device = UsbDevice.Builder("/dev/bus/usb/001/002", 1155, 22305, 0, 0, 0, null, null, "1.0",
                arrayOf(configuration), serial, false, false, false, false, false)
                .build(object : IUsbSerialReader.Stub() {
                    override fun getSerial(packageName: String?) = serial
                })
            shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
            return device
        }

        /** An impact now; the sensor keeps it only if its peak reaches the threshold. */
        fun impact(peakG: Double, velocityChange: Double) {
            if (peakG < sensor.threshold) return
            val now = System.currentTimeMillis()
            sensor.impacts.add(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putInt((now / 1000).toInt()).putInt((now % 1000 * 1000).toInt())
                .putShort((peakG * 10).roundToInt().toShort()).putShort((velocityChange * 100).roundToInt().toShort())
                .array())
        }

        private fun text(value: String, size: Int) = value.toByteArray().copyOf(size)

        private fun ByteBuffer.putSettings() = with(sensor) {
            putInt(impacts.size).putInt(startSeconds.toInt()).putInt(startMicros.toInt())
                .putShort(frequency.toShort()).putShort(threshold.toShort())
        }

        // Request: '!', op, 't', two length bytes, data, '#'. Reply: '!', op, 't', the data length
        // (high byte first), the data (little-endian fields), '#'.
        private fun answer(request: ByteArray): ByteArray? {
            if (request[0] != '!'.code.toByte() || request[2] != 't'.code.toByte()) return null
            val data = ByteBuffer.allocate(58).order(ByteOrder.LITTLE_ENDIAN)
            with(sensor) {
                when (request[1].toInt().toChar()) {
                    'C' -> data.putShort(memoryKiB.toShort()).putShort(diameterTenthsCm.toShort())
                        .putShort(weightTenthsG.toShort()).putShort(maxAcceleration.toShort())
                        .putShort(maxFrequency.toShort()).put(firmware).put(hardware)
                        .put(text(model, 8)).put(text(serial, 8)).put(text(name, 20))
                    'S' -> data.putSettings()
                    'V' -> data.putShort((voltage * 100).roundToInt().toShort())
                    'D' -> if (request[5].toInt() == 0) {
                        handedOut = 0
                        data.putSettings()
                    } else {
                        repeat(minOf(4, impacts.size - handedOut)) { data.put(impacts[handedOut++]) }
                    }
                    'A' -> {
                        // Frequency and threshold come low byte first, the start time high byte first.
                        val fields = ByteBuffer.wrap(request)
                        frequency = (request[5].toInt() and 0xFF) or (request[6].toInt() and 0xFF shl 8)
                        threshold = (request[7].toInt() and 0xFF) or (request[8].toInt() and 0xFF shl 8)
                        startSeconds = fields.getInt(9).toUInt().toLong()
                        startMicros = fields.getInt(13).toUInt().toLong()
                        impacts.clear()
                    }
                    else -> return null
                }
            }
            return ByteBuffer.allocate(64).put(request, 0, 3).putShort(data.position().toShort())
                .put(data.array(), 0, data.position()).put('#'.code.toByte()).array()
        }
    }
}
