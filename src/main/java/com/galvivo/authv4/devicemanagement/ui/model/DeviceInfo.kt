package com.galvivo.authv4.devicemanagement.ui.model

/**
 * A device of the account, as the device server lists it; lastDate in milliseconds.
 */
data class DeviceInfo(val deviceKey: String, val model: String, val lastDate: Long)
