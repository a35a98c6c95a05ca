/*
 * Holds one database snapshot: an optional main sensor and sensor list.
 */
package pl.com.minolio.kbcair.data

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class AirData(
    val mainSensor: Sensor? = null,
    val sensors: List<Sensor>? = null
)
