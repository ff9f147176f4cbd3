/*
 * Holds the callback type that receives a ResultAPI and the hashedDi string.
 */
package com.galvivo

object AuthV4 {
    interface AuthV4GetHashedDiListener {
        fun onAuthV4GetHashedDi(result: ResultAPI, hashedDi: String)
    }
}
