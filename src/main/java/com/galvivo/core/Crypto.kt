/*
 * Returns the SHA-256 digest, or null if getting the digest throws.
 */
package com.galvivo.core

import java.security.MessageDigest

object Crypto {
    fun sha256(input: ByteArray): ByteArray? =
        runCatching { MessageDigest.getInstance("SHA-256").digest(input) }.getOrNull()
}
