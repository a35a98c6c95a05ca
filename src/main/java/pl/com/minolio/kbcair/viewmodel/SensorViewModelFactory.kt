/*
 * Turns a list of sensors into view models that each carry a distance in metres from a given
 * location, and returns them nearest first.
 */
package pl.com.minolio.kbcair.viewmodel

import android.location.Location
import java.util.LinkedList
import pl.com.minolio.kbcair.data.Sensor

class SensorViewModelFactory {
  companion object {
    fun createModel(sensors: List<Sensor>, location: Location): List<SensorViewModel> {
      val model = LinkedList<SensorViewModel>()
      for (sensor in sensors) {
        // The sensor's caqi value fills the aqi field.
        model.add(SensorViewModel(sensor.id,
                                  sensor.name,
                                  sensor.pm25,
                                  sensor.pm25Level,
                                  sensor.pm10,
                                  sensor.pm10Level,
                                  sensor.caqi,
                                  sensor.provider.name,
                                  sensor.provider.website,
                                  sensor.location.androidLocation.distanceTo(location)))
      }
      // sortedBy returns a new list and keeps the input order for sensors at equal distance; an
      // empty input gives an empty list.
      return model.sortedBy { it.distance }
    }
  }
}
