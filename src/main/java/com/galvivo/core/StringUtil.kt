/*
 * Gives two lowercase hex digits per byte, so the bytes 0x0A and 0xFF give "0aff".
 */
package com.galvivo.core

object StringUtil {
    fun toHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
