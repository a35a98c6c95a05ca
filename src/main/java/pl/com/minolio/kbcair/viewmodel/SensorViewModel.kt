/*
 * Holds one sensor's particle readings with their levels, an air quality index, provider details
 * and a distance.
 */
package pl.com.minolio.kbcair.viewmodel

import pl.com.minolio.kbcair.data.ParticleLevel

/**
 * Readings and levels are fixed once built, while the provider fields and the distance can still
 * be reassigned.
 */
class SensorViewModel(val sensorId: String,
                      val name: String,
                      val pm25: Float,
                      val pm25Level: ParticleLevel,
                      val pm10: Float,
                      val pm10Level: ParticleLevel,
                      val aqi: Int,
                      var providerName: String,
                      var providerWebsite: String,
                      var distance: Float)
