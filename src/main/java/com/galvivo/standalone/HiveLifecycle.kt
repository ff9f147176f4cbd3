/*
 * onProcessUri hands each URI to the one optional listener, or drops it while none is set.
 */
package com.galvivo.standalone

object HiveLifecycle {
    /** The app's listener for deep links. */
    var uriListener: ((String) -> Unit)? = null

    fun onProcessUri(uri: String) {
        uriListener?.invoke(uri)
    }

    data class HiveAccount(var vid: String? = null, var vidSession: String? = null)
}
