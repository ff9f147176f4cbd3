/*
 * Loads the file into memory once; get, set and remove touch only that copy until write overwrites
 * the file. A missing file starts empty, and each getInstance call makes a separate copy.
 */
package com.galvivo.core

import java.io.File
import java.util.Properties

/**
 * A key=value file in the app's files folder.
 */
class PropertyManager private constructor(private val file: File) {
    private val properties = Properties().apply {
        if (file.exists()) file.inputStream().use { load(it) }
    }

    fun get(key: String): String? = properties.getProperty(key)

    fun set(key: String, value: String) {
        properties.setProperty(key, value)
    }

    fun remove(key: String) {
        properties.remove(key)
    }

    fun write() {
        file.outputStream().use { properties.store(it, null) }
    }

    companion object {
        fun getInstance(fileName: String) = PropertyManager(File(HiveCoreInitializer.initContext.filesDir, fileName))
    }
}
