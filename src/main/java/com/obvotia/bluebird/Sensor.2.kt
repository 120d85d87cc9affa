package com.obvotia.bluebird

import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val TAG = "Sensor"
private const val TIMEOUT = 1000

/**
 * Reads in the buffer's own order, then swaps the two bytes only when BIG_ENDIAN is passed.
 * LITTLE_ENDIAN returns the read value unchanged.
 */
fun ByteBuffer.getShort(index: Int, bigEndian: ByteOrder): Short {
    val code = this.getShort(index)
    return when(bigEndian) {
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
fun ByteBuffer.getInt(index: Int, bigEndian: ByteOrder): Int {
    val code = this.getInt(index)
    return when(bigEndian) {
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
    return (this.toInt() shr 8 and 0xFF or (this.toInt() and 0xFF shl 8)).toShort()
}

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
            result[3] = (this shr 24).toByte()
            result[2] = (this shr 16).toByte()
            result[1] = (this shr 8).toByte()
            result[0] = this.toByte()
        }
        else -> throw Exception("ByteOrder is not supported")
    }
    return result
}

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
            return buffer[3].toUInt() and 0xFFu shl 24 or
                    (buffer[2].toUInt() and 0xFFu shl 16) or
                    (buffer[1].toUInt() and 0xFFu shl 8) or
                    (buffer[0].toUInt() and 0xFFu)
        }
        else -> throw Exception("ByteOrder is not supported")
    }
}
