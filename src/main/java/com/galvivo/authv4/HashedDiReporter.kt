/*
 * Logs a hashed-DI result at debug level, then hands the same result and value unchanged to the
 * listener's callback.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

private class HashedDiReporter(private val resultApi: ResultAPI, private val hashedDi: String, private val listener: AuthV4.AuthV4GetHashedDiListener) {
    fun invoke() {
        LoggerImpl.d("[AuthV4] getHashedDi: $resultApi, \n" +
                "         hashedDi: $hashedDi")
        listener.onAuthV4GetHashedDi(resultApi, hashedDi)
    }
}
