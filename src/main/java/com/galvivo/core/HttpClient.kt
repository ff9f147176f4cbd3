/*
 * A minimal blocking JSON POST helper used for analytics logs and device requests.
 */
package com.galvivo.core

import java.net.HttpURLConnection
import java.net.URL

internal object HttpClient {
    private const val TIMEOUT_MILLIS = 10_000

    /**
     * POSTs a JSON body on the calling thread; gives the status code and the body of the answer.
     */
    fun postJson(url: String, body: String): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // The body is sent as UTF-8 bytes, matching the declared charset.
            connection.outputStream.use { it.write(body.toByteArray()) }
            val code = connection.responseCode
            // A status of 400 or more is read from errorStream, which may be null and then gives
            // an empty body; a 404 returns (404, error text).
            val stream = if (code < HttpURLConnection.HTTP_BAD_REQUEST) connection.inputStream else connection.errorStream
            return code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            // Disconnect runs even when a timeout or IO error is thrown, and the exception still
            // reaches the caller.
            connection.disconnect()
        }
    }
}
