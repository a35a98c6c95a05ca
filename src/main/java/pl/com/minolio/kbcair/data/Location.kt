package pl.com.minolio.kbcair.data

/**
 * Defaults on every field give the no-argument constructor Firebase needs to map stored records.
 */
data class Location(
    var latitude: Double = 0.0,
    var longitude: Double = 0.0
) {
    // Always built from the current coordinates; the stored value is not read back.
    var androidLocation: android.location.Location = android.location.Location("")
        get() = convert()
        set(value) {
            field = value
        }

    /**
     * Returns a new instance on each call, so edits to it never reach this object.
     */
    private fun convert() : android.location.Location {
        val to = android.location.Location("")
        to.latitude = latitude
        to.longitude = longitude
        return to
    }
}
