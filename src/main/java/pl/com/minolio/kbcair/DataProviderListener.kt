/*
 * Callback contract DataProvider uses to deliver AirData or report failure.
 */
package pl.com.minolio.kbcair

import pl.com.minolio.kbcair.data.AirData

interface DataProviderListener {

    fun onNewData(data: AirData)

    fun onError()

}
