/*
 * Names a sensor's data source and website, both empty by default.
 */
package pl.com.minolio.kbcair.data

data class Provider(
    var name: String = "",
    var website: String = ""
)
