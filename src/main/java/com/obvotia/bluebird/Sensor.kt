/*
 * Drives a USB sensor with framed 64-byte commands and turns its replies into readable fields.
 * Each command is built in outMsg as '!', the operation byte, 't', a two-byte length, any payload
 * and '#'. _sendReceiveMsg then sends the whole buffer on endpoint 1 of interface 0 and reads the
 * reply into inMsg from endpoint 0. sensorRead decodes voltage, device information, settings and
 * download chunks at fixed reply offsets, while sensorWrite sends trigger, erase and configuration
 * commands and checks only that the reply echoes the operation. Downloads build up in
 * sensor_memory, which the information read resizes and the header download rewinds, and
 * saveToFile writes what was gathered to app storage.
 */
package com.obvotia.bluebird

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Holds the state of one sensor. usbDevice must be set before any command, because _sendReceiveMsg
 * returns false while it is null.
 */
class Sensor(context: Context) {
    // sensor data
    var sensor_name = "";
    /**
     * sensor_name, this field and the rest down to memory_size are set only by a successful
     * SENSOR_INFOR read.
     */
    var serial_number = "";
    var model_number = "";
    val hardware_version = byteArrayOf(0,0);
    val firmware_version = byteArrayOf(0,0);
    var max_acceleration = 0;
    var max_frequency = 0;
    var sensor_weight = 0.0;
    var sensor_diameter = 0.0;
    var memory_size = 0;

    /**
     * Set by the SENSOR_SETTING read and sent back by SENSOR_CONFIG as two-byte values, so only
     * their low 16 bits go out.
     */
    var frequency = 0;
    var threshold = 0;
    /**
     * Volts: the reply's raw value divided by 100.
     */
    var voltage: Double = 0.0;

    /**
     * These three hold the recording start in seconds and microseconds, plus the record count, and
     * are set by a SENSOR_SETTING read or a header download. record_second also names the saved
     * file.
     */
    var record_second = 0u;
    var number_record = 0u;
    var record_microsecond = 0u;

    var total_record_num = 0;
    /**
     * Number of 12-byte records in the most recent data chunk.
     */
    var record_num = 0;

    // message with the sensor
    var message_size = 0;
    /**
     * Always sent whole, because the 64-byte capacity, not the position, sets the transfer length.
     * A command frame must therefore fit in 64 bytes.
     */
    var outMsg: ByteBuffer = ByteBuffer.allocate(64);
    /**
     * Overwritten by each reply. Decoding reads at absolute offsets and ignores the position.
     */
    var inMsg: ByteBuffer = ByteBuffer.allocate(64);

    /**
     * The last operation byte passed to sensorRead or sensorWrite, stored even when that operation
     * is then rejected.
     */
    var mOperation = 0;

    var mContext: Context = context;
    var usbDevice: UsbDevice? = null;
    /**
     * Starts at 2 MiB. A SENSOR_INFOR read replaces it with memory_size KiB, which drops any bytes
     * already gathered.
     */
    var sensor_memory: ByteBuffer = ByteBuffer.allocate(1024*1024*2);

    // sends outMsg to the sensor, then reads the reply into inMsg
    @Synchronized private fun _sendReceiveMsg(): Boolean {
        // Opens and closes the device separately for the send and for the receive, claiming
        // interface 0 with force each time. Any exception is logged and returned as false. Because
        // the method is synchronized, calls on one instance cannot interleave their USB exchanges.
        val mUsbManager = mContext.getSystemService(Context.USB_SERVICE) as UsbManager

        val usbIntf = this.usbDevice?.getInterface(0)
        try {
            if (usbIntf != null) {
                val usbEp = usbIntf.getEndpoint(1)
                if (usbEp != null) {
                    val usbDC = mUsbManager.openDevice(this.usbDevice)
                    if (usbDC != null) {
                        usbDC.claimInterface(usbIntf, true)
                        // bulkTransfer returns the number of bytes moved or a negative value on
                        // failure, so any result under 64 fails the send.
                        val actual_size = usbDC.bulkTransfer(usbEp, outMsg.array(), outMsg.capacity(), TIMEOUT)
                        usbDC.releaseInterface(usbIntf)
                        usbDC.close()
                        if (actual_size < outMsg.capacity()) {
                            Log.e(TAG, "send message failed");
                            return false;
                        }
                    } else return false
                }
            } else return false
        }
        catch(e: Exception) {
            Log.e(TAG, e.toString());
            return false;
        }

        try {
            if (usbIntf != null) {
                val usbEp = usbIntf.getEndpoint(0)
                if (usbEp != null) {
                    val usbDC = mUsbManager.openDevice(this.usbDevice)
                    if (usbDC != null) {
                        usbDC.claimInterface(usbIntf, true)
                        // clear resets position and limit only. The array is not zeroed, and a
                        // reply shorter than 64 bytes leaves earlier bytes in place.
                        inMsg.clear();
                        var actual_size = usbDC.bulkTransfer(usbEp, inMsg.array(), inMsg.capacity(), TIMEOUT)
                        usbDC.releaseInterface(usbIntf)
                        usbDC.close()
                        if (actual_size <= 0) {
                            Log.e(TAG, "receive message failed");
                            return false;
                        }
                    } else return false
                }
            }
        }
        catch(e: Exception) {
            Log.e(TAG, e.toString());
            return false;
        }

        return true;
    }

    /**
     * Writes the downloaded bytes to a .bir file named from sensor_name and record_second,
     * replacing any file with that name, and returns it. It returns null if creating the folder,
     * deleting the old file or creating the new one fails, or if the name leaves the folder. Call
     * it after the header download and the data chunks, because it writes sensor_memory from 0 up
     * to its position.
     */
    fun saveToFile() : File? {
        // file folder
        val folder = mContext.filesDir
        if(folder != null ) {
            //create folder automatically
            if (!folder.exists())
            {
                if(folder.mkdir() == false) {
                    Log.e("saveToFile","Can't create folder " + folder.absolutePath);
                    return null
                }
            }
        }

        val c = Calendar.getInstance()
        // record_second is taken as seconds since the epoch and scaled to milliseconds. The name
        // is formatted in the device's default time zone.
        c.timeInMillis = record_second.toLong() * 1000
        c.timeZone = TimeZone.getDefault()
        val df = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
        // For example, sensor_name "S1" gives "S1_", a 19-character timestamp, then ".bir".
        val filename = "${sensor_name}_${df.format(c.time)}.bir"
        Log.d(TAG,"save filename: $filename");

        val filepath = "${folder!!.absolutePath}/${filename}"
        val file = File(filepath)

        // Comparing canonical paths rejects a name that resolves outside filesDir, such as a
        // sensor_name containing "../".
        if (!file.canonicalPath.startsWith(folder.canonicalPath + File.separator)) {
            Log.e(TAG,"Invalid file name " + filename);
            return null
        }

        if(file.exists() == true) {
            if(file.delete() == false) {
                Log.e(TAG,"Can't remove existing file " + file.absolutePath)
                return null;
            }
        }

        if(file.createNewFile() == false) {
            Log.e(TAG,"Can't create file " + file.absolutePath);
            return null
        }

        // Only the bytes before the buffer position are written, meaning everything put since the
        // last clear or reallocation.
        file.writeBytes( sensor_memory.array().sliceArray(0..< sensor_memory.position()))

        return file;
    }

    /**
     * Sends one read command and, if the exchange succeeds, decodes the reply according to the
     * operation. It returns false for operations it does not handle or when the exchange fails,
     * and in that case no fields change. download_header matters only for SENSOR_DOWNLOAD.
     */
    fun sensorRead(
        operation: Byte,
        download_header:Boolean=false) : Boolean {
        mOperation = operation.toInt();

        outMsg.clear();
        // The two length bytes come next, written low byte first by UShort.toByteArray with
        // BIG_ENDIAN, so a length of 1 gives 01 00.
        outMsg.put(byteArrayOf('!'.code.toByte(),operation,'t'.code.toByte()));

        when(operation) {
            SENSOR_VOLTAGE -> {
                var data_len = 0.toUShort();
                // putShort uses outMsg's big-endian order, but the value is zero, so the bytes are
                // 00 00 as in the other cases.
                outMsg.putShort(data_len.toShort());
            }

            SENSOR_DOWNLOAD -> {
                var data_len: UShort = 0x1u;
                outMsg.put(data_len.toByteArray(ByteOrder.BIG_ENDIAN));
                // download header or data?
                if( download_header == true) {
                    // download header
                    outMsg.put(0x0);
                }
                else {
                    // download data
                    outMsg.put(0x1);
                }
            }

            SENSOR_INFOR -> {
                var data_len: UShort = 0x0u;
                outMsg.put(data_len.toByteArray(ByteOrder.BIG_ENDIAN));
            }

            SENSOR_SETTING -> {
                var data_len: UShort = 0x0u;
                outMsg.put(data_len.toByteArray(ByteOrder.BIG_ENDIAN));
            }

            else -> return false
        }
        // '#' ends the frame. A download frame is therefore 7 bytes: ! D t 01 00 flag #.
        outMsg.put('#'.code.toByte());

        var rc = _sendReceiveMsg();

        if(rc == true) {
            when(operation) {
                SENSOR_VOLTAGE -> {
                    // The voltage bytes at offsets 5 and 6 are read low byte first. For example,
                    // 4A 01 gives 0x014A = 330, so voltage is 3.3.
                    var v = (inMsg.getShort(5).reverseBytes() ).toFloat();
                    voltage = v/100.0;
                    Log.d(TAG,"voltage: ${voltage}");
                }

                SENSOR_DOWNLOAD -> {
                    Log.d(TAG,"download data");
                    // Unlike the other fields, this length at offsets 3 and 4 is read high byte
                    // first, in the buffer's default order. It counts the payload bytes that start
                    // at offset 5.
                    var data_len = inMsg.getShort(3);
                    Log.d(TAG,"data length: ${data_len.toInt()}");
                    // download header
                    if( download_header == true) {
                        // store more information for the file
                        number_record = inMsg.getUInt(5, ByteOrder.LITTLE_ENDIAN);
                        record_second = inMsg.getUInt(9, ByteOrder.LITTLE_ENDIAN);
                        record_microsecond = inMsg.getUInt(13, ByteOrder.LITTLE_ENDIAN);
                        var outMsgString = Arrays.toString(outMsg.array());
                        Log.d(TAG,"outMsg: $outMsgString");
                        var inMsgString = Arrays.toString(inMsg.array());
                        Log.d(TAG,"inMsg: $inMsgString");

                        Log.d(TAG,"record number is ${number_record.toString()}");
                        Log.d(TAG,"record second is ${record_second.toString()}, record microsecond is ${record_microsecond.toString()}");
                        // A header download restarts the buffer. The header payload then becomes
                        // the first bytes of the saved file, and later data chunks follow it.
                        sensor_memory.clear();
                    }
                    else {
                        // download data
                        record_num = data_len.toInt() / 12;
                    }

                    // Every download reply, header or data, appends data_len bytes from offset 5.
                    // A length over 59 runs past the 64-byte reply and put throws, as it does for
                    // a chunk larger than the space left in sensor_memory. For a data chunk,
                    // record_num is data_len / 12, so 48 bytes gives 4 records.
                    sensor_memory.put(inMsg.array(),5, data_len.toInt());
                }

                SENSOR_INFOR -> {
                    // memory_size is taken as KiB. For example, bytes 00 04 at offsets 5 and 6
                    // read as 0x0400 = 1024, which gives a 1 MiB sensor_memory.
                    memory_size = inMsg.getShort(5).reverseBytes().toInt();
                    sensor_memory = ByteBuffer.allocate(memory_size*1024);
                    // getShort with BIG_ENDIAN swaps the buffer's big-endian read, so each of
                    // these fields is low byte first. For example, 2C 01 gives 300, a diameter of
                    // 30.0.
                    sensor_diameter = inMsg.getShort(7, ByteOrder.BIG_ENDIAN).toFloat()/10.0;
                    sensor_weight = inMsg.getShort(9, ByteOrder.BIG_ENDIAN).toFloat()/10.0;
                    max_acceleration = inMsg.getShort(11, ByteOrder.BIG_ENDIAN).toInt();
                    max_frequency = inMsg.getShort(13, ByteOrder.BIG_ENDIAN).toInt();
                    firmware_version[0]=inMsg.get(15)
                    firmware_version[1]=inMsg.get(16)
                    hardware_version[0]=inMsg.get(17)
                    hardware_version[1]=inMsg.get(18)
                    // The model and serial keep all 8 bytes, including any trailing NUL bytes.
                    // Only the name is cut at its first NUL.
                    model_number  = String(inMsg.array(), 19, 8, Charsets.UTF_8)
                    serial_number = String(inMsg.array(), 27, 8, Charsets.UTF_8)
                    sensor_name   = String(inMsg.array(), 35, 20, Charsets.UTF_8)
                    val stringTerminator = sensor_name.indexOf(Char(0x0));
                    // a name filling the whole field has no terminator
                    if (stringTerminator >= 0) {
                        sensor_name = sensor_name.removeRange(stringTerminator,sensor_name.length);
                    }
                    Log.d(TAG,"sensor name is ${sensor_name}");
                }

                SENSOR_SETTING -> {
                    // The first 12 payload bytes have the same layout as in the header download.
                    // Frequency and threshold follow, read low byte first.
                    number_record = inMsg.getUInt(5, ByteOrder.LITTLE_ENDIAN);
                    record_second = inMsg.getUInt(9, ByteOrder.LITTLE_ENDIAN);
                    record_microsecond = inMsg.getUInt(13, ByteOrder.LITTLE_ENDIAN);
                    frequency = inMsg.getShort(17, ByteOrder.BIG_ENDIAN).toInt();
                    threshold = inMsg.getShort(19, ByteOrder.BIG_ENDIAN).toInt();
                }

                else -> return false
            }
        }

        // Only the exchange result is returned. Unlike sensorWrite, the reply's echo of the
        // operation is not checked.
        return rc;
    }

    /**
     * Sends one write command. It returns true only when the exchange succeeds and reply bytes 1
     * and 2 echo the operation and 't'. Any other operation returns false before anything is sent.
     */
    fun sensorWrite(operation: Byte) : Boolean {
        mOperation = operation.toInt();

        outMsg.clear();
        outMsg.put(byteArrayOf('!'.code.toByte(),operation,'t'.code.toByte()));
        when(operation) {
            SENSOR_TRIGGER -> {
                var data_len: UShort = 0x1u;
                // The trigger frame is ! P t 01 00 00 #.
                outMsg.put(data_len.toByteArray(ByteOrder.BIG_ENDIAN));
                // specially for start Trigger
                outMsg.put(0x0);
            }
            SENSOR_ERASE -> {
                var data_len: UShort = 0x0u;
                outMsg.put(data_len.toByteArray(ByteOrder.BIG_ENDIAN));
            }
            SENSOR_CONFIG -> {
                // general length of SETTING
                var data_len: UShort = 0xcu;
                // The 12-byte payload has frequency and threshold as two bytes each, low byte
                // first. Then come the start time's seconds and microseconds as four bytes each,
                // high byte first. The whole frame is 18 bytes.
                outMsg.put(data_len.toByteArray(ByteOrder.BIG_ENDIAN));
                // frequency
                outMsg.put(frequency.toUShort().toByteArray(ByteOrder.BIG_ENDIAN));
                // threshold
                outMsg.put(threshold.toUShort().toByteArray(ByteOrder.BIG_ENDIAN));
                // The current wall-clock time becomes the recording start. For example, timeInMill
                // 5123 gives second 5 and fraction 123000. toUInt keeps only the low 32 bits.
                var timeInMill = Calendar.getInstance().timeInMillis
                Log.d("Record start timestamp",timeInMill.toString())
                // record time second
                outMsg.put((timeInMill/1000).toUInt().toByteArray(ByteOrder.BIG_ENDIAN));
                // record time, fraction of the second (milliseconds * 1000)
                outMsg.put(((timeInMill%1000)*1000).toUInt().toByteArray(ByteOrder.BIG_ENDIAN));

            }

            else -> return false
        }

        outMsg.put('#'.code.toByte());

        var rc = _sendReceiveMsg();

        if(rc == true) {
            // Only the echo is checked. The rest of the reply is not read.
            if(inMsg.get(1) == operation &&
                    inMsg.get(2) == 't'.code.toByte() ){
                return true;
            }
        }

        return false;
    }

    companion object {
        /**
         * Operation bytes placed second in each frame. SENSOR_RECORD_SETTING and SENSOR_SETTING
         * share 'S', so either one selects the settings read in sensorRead.
         */
        const val SENSOR_TRIGGER: Byte = 'P'.code.toByte();
        const val SENSOR_ERASE: Byte = 'E'.code.toByte();
        const val SENSOR_RECORD_SETTING: Byte = 'S'.code.toByte();

        const val SENSOR_VOLTAGE: Byte = 'V'.code.toByte();
        const val SENSOR_SETTING: Byte = 'S'.code.toByte();
        const val SENSOR_DOWNLOAD: Byte = 'D'.code.toByte();
        const val SENSOR_INFOR: Byte = 'C'.code.toByte();
        const val SENSOR_CONFIG: Byte = 'A'.code.toByte();
    }
}

private const val TAG = "Sensor"
/**
 * Milliseconds, passed to each bulkTransfer.
 */
private const val TIMEOUT = 1000

/**
 * Reads in the buffer's own order, then swaps the two bytes only when BIG_ENDIAN is passed.
 * LITTLE_ENDIAN returns the read value unchanged.
 */
fun ByteBuffer.getShort(index: Int, order: ByteOrder): Short {
    // On a buffer in the default big-endian order, bytes 34 12 read as 0x3412, and BIG_ENDIAN
    // returns 0x1234, the low-byte-first value.
    val code = this.getShort(index)
    return when(order) {
        ByteOrder.LITTLE_ENDIAN -> {
            code
        }
        ByteOrder.BIG_ENDIAN -> {
            code.reverseBytes()
        }
        else -> throw Exception("ByteOrder is not supported")
    }
}

@Throws(Exception::class)
fun ByteBuffer.getInt(index: Int, order: ByteOrder): Int {
    // Reads in the buffer's own order and swaps all four bytes only when BIG_ENDIAN is passed. Any
    // other order object throws.
    val code = this.getInt(index)
    return when(order) {
        ByteOrder.LITTLE_ENDIAN -> {
            code
        }
        ByteOrder.BIG_ENDIAN -> {
            code.reverseBytes()
        }
        else -> throw Exception("ByteOrder is not supported")
    }
}

/**
 * Swaps the two bytes, so 0x1234 becomes 0x3412.
 */
fun Short.reverseBytes(): Short {
    // For a negative value, 0x8001 sign-extends to 0xFFFF8001. shr 8 and 0xFF keep 0x80, and the
    // low byte moves up to 0x0100, which gives 0x0180.
    return (this.toInt() shr 8 and 0xFF or (this.toInt() and 0xFF shl 8)).toShort()
}

/**
 * Reverses the four bytes, so 0x12345678 becomes 0x78563412. Being unsigned, shr fills with zeros.
 */
fun UInt.reverseBytes(): UInt {
    return (this and 0xFFu shl 24 or (this shr 8 and 0xFFu shl 16)
            or (this shr 16 and 0xFFu shl 8) or (this shr 24 and 0xFFu))
}

/**
 * Reverses all four bytes, so 0x12345678 becomes 0x78563412. Masking with 0xFF drops the sign bits
 * that shr copies in.
 */
fun Int.reverseBytes(): Int {
    return (this shr 24 and 0xFF shl 0 or (this and 0xFF shl 24)
            or (this shr 8 and 0xFF shl 16)
            or (this shr 16 and 0xFF shl 8))
}

/**
 * BIG_ENDIAN writes the low byte first and LITTLE_ENDIAN the high byte first. For example, 0x1234
 * gives 34 12 and 12 34. The frame length fields rely on this layout.
 */
fun UShort.toByteArray(order: ByteOrder): ByteArray {
    val result = ByteArray(2)
    when(order) {
        ByteOrder.BIG_ENDIAN -> {
            // Dividing by 0x100 gives the high byte. toByte keeps only the low eight bits.
            result[1] = (this.toUInt() / 0x100u).toByte()
            result[0] = this.toByte()
        }
        ByteOrder.LITTLE_ENDIAN -> {
            result[0] = (this.toUInt() / 0x100u).toByte()
            result[1] = this.toByte()
        }
        else -> throw Exception("ByteOrder is not supported")
    }
    return result
}

fun UInt.toByteArray(order: ByteOrder): ByteArray {
    val result = ByteArray(4)
    when(order) {
        ByteOrder.BIG_ENDIAN -> {
            // toByte keeps the low eight bits, so no mask is needed after each shift. For example,
            // 0x12345678 gives 12 34 56 78.
            result[0] = (this shr 24).toByte()
            result[1] = (this shr 16).toByte()
            result[2] = (this shr 8).toByte()
            result[3] = this.toByte()
        }
        ByteOrder.LITTLE_ENDIAN -> {
            // LITTLE_ENDIAN mirrors the layout above, so 0x12345678 gives 78 56 34 12.
            result[3] = (this shr 24).toByte()
            result[2] = (this shr 16).toByte()
            result[1] = (this shr 8).toByte()
            result[0] = this.toByte()
        }
        else -> throw Exception("ByteOrder is not supported")
    }
    return result
}

/**
 * Unlike getShort with an order, this decodes the order it is given. LITTLE_ENDIAN takes the first
 * byte as the lowest, so 01 00 00 00 gives 1.
 */
fun ByteBuffer.getUInt(index: Int, order: ByteOrder): UInt {
    // Reads single bytes, so the buffer's own order and position are ignored. index through index
    // + 3 must lie below the limit.
    val buffer = byteArrayOf(this.get(index), this.get(index + 1), this.get(index + 2), this.get(index + 3))
    when(order) {
        ByteOrder.BIG_ENDIAN -> {
            // Masking with 0xFF undoes the sign extension of Byte.toUInt, so byte 0x80 adds 0x80
            // rather than 0xFFFFFF80.
            return buffer[0].toUInt() and 0xFFu shl 24 or
                    (buffer[1].toUInt() and 0xFFu shl 16) or
                    (buffer[2].toUInt() and 0xFFu shl 8) or
                    (buffer[3].toUInt() and 0xFFu)
        }
        ByteOrder.LITTLE_ENDIAN -> {
            // For example, bytes 10 00 00 00 give 16.
            return buffer[3].toUInt() and 0xFFu shl 24 or
                    (buffer[2].toUInt() and 0xFFu shl 16) or
                    (buffer[1].toUInt() and 0xFFu shl 8) or
                    (buffer[0].toUInt() and 0xFFu)
        }
        else -> throw Exception("ByteOrder is not supported")
    }
}
