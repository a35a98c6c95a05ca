/*
 * Describes one station with its particle readings, index, provider and location. The two level
 * properties are recomputed on every read by dividing a reading by its limit and grading the
 * ratio.
 */
package pl.com.minolio.kbcair.data

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class Sensor(
    var id: String = "",
    var name: String = "",
    var pm25: Float = 0f,
    var pm10: Float = 0f,
    var caqi: Int = 0,
    var provider: Provider = Provider(),
    var location: Location = Location()
) {
    // Grades a reading by how many times it exceeds the given limit.
    private fun pmLevel(value: Float, limit: Float): ParticleLevel {
        // Example: pm25 = 30 against limit 25 gives 1.2, graded High.
        val limitRatio = value / limit
        return when {
            limitRatio >= 3 -> ParticleLevel.Dangerous
            limitRatio >= 2 -> ParticleLevel.VeryHigh
            limitRatio >= 1 -> ParticleLevel.High
            limitRatio >= 0.8 -> ParticleLevel.Medium
            else -> ParticleLevel.Low
        }
    }

    /**
     * The setter stores a value the getter never returns, so the grade always follows pm25.
     */
    var pm25Level: ParticleLevel = ParticleLevel.Unknown
        get() = pmLevel(pm25, 25f)
        set(value) {
            field = value
        }

    var pm10Level: ParticleLevel = ParticleLevel.Unknown
        get() = pmLevel(pm10, 50f)
        set(value) {
            field = value
        }

}
