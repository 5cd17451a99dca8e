/*
 * Reads and writes boolean flags as the strings "T" and "F", and hands out one fixed 16-byte key
 * array.
 */
package com.nornevo.android.data

object BooleanFlags {
    private val key =
        byteArrayOf(
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
        )

    fun getKey(): ByteArray = key

    /**
     * Only the exact string "T" gives true; null, "F", lowercase "t" and any other text give
     * false.
     */
    fun parseFlag(value: String?): Boolean = value == "T"

    fun formatFlag(value: Boolean): String = if (value) "T" else "F"
}
