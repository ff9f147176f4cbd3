package com.galvivo.base

import java.io.Serializable

/**
 * Base of the SDK's data classes.
 */
open class DataModel : Serializable
