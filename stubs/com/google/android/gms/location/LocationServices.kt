// Stand-in for Google Play services' fused location, which needs the Play services app on the
// device: the client answers from the device's own LocationManager.
package com.google.android.gms.location

import android.app.Activity

object LocationServices {

    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}
