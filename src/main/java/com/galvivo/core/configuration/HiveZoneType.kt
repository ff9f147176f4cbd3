/*
 * Zones that Configuration.load picks from the uppercased config "zone" string.
 */
package com.galvivo.core.configuration

enum class HiveZoneType {
    REAL,
    TEST,
    SANDBOX,
}
