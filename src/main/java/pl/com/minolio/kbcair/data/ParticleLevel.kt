/*
 * Grades for particle readings; Sensor's ratio grading never yields Unknown.
 */
package pl.com.minolio.kbcair.data

enum class ParticleLevel {
    Low,
    Medium,
    High,
    VeryHigh,
    Dangerous,
    Unknown
}
