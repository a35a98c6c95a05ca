/*
 * Checks two rules without launching the activity: which PM band a reading falls in, and
 * nearest-first ordering of the view models built from sensors and a device location. The
 * Robolectric runner supplies android.location.Location, which createModel needs to measure
 * distances.
 */
package pl.com.minolio.kbcair

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.com.minolio.kbcair.data.Location
import pl.com.minolio.kbcair.data.ParticleLevel.Dangerous
import pl.com.minolio.kbcair.data.ParticleLevel.High
import pl.com.minolio.kbcair.data.ParticleLevel.Low
import pl.com.minolio.kbcair.data.ParticleLevel.Medium
import pl.com.minolio.kbcair.data.ParticleLevel.VeryHigh
import pl.com.minolio.kbcair.data.Sensor
import pl.com.minolio.kbcair.viewmodel.SensorViewModelFactory

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun pmGradesAtBandEdges() {
        // Each band begins at its lower edge. For PM2.5, Medium starts at 20, High at 25, VeryHigh
        // at 50 and Dangerous at 75, and negatives count as Low. The PM10 edges are 40, 50, 100
        // and 150.
        assertEquals(listOf(Low, Low, Medium, High, VeryHigh, Dangerous), listOf(-1f, 19.9f, 20f, 25f, 50f, 75f).map { Sensor(pm25 = it).pm25Level })
        assertEquals(listOf(Low, Medium, High, VeryHigh, Dangerous), listOf(39.9f, 40f, 50f, 100f, 150f).map { Sensor(pm10 = it).pm10Level })
    }

    @Test
    fun modelsAreNearestFirstWithDistancesInMetres() {
        val here = android.location.Location("").apply { latitude = 50.0; longitude = 20.0 }
        val sensors = listOf(Sensor(id = "far", location = Location(50.1, 20.0)), Sensor(id = "here", location = Location(50.0, 20.0)),
            Sensor(id = "here too", location = Location(50.0, 20.0)), Sensor(id = "near", location = Location(50.01, 20.0)))
        // The two sensors at the same spot must keep their input order.
        val models = SensorViewModelFactory.createModel(sensors, here)
        assertEquals(listOf("here", "here too", "near", "far"), models.map { it.sensorId })
        // Rounded to hundreds of metres: 0.01° of latitude is about 1.1 km (11), and 0.1° about
        // 11.1 km (111).
        assertEquals(listOf(0, 0, 11, 111), models.map { Math.round(it.distance / 100) })
    }
}
