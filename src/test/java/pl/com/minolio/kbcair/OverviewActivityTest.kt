/*
 * Drives OverviewActivity end to end under Robolectric. Each test writes a JSON database through
 * the inherited helpers, launches the activity and steps the main looper until a condition holds.
 * It then inspects the pager pages, sensor cards, snackbar, dialogs and started intents. The page
 * helpers reach each page through the pager adapter, so the activity must already be set up when
 * they are called. Permission answers come from run's granted argument, while tests that must
 * avoid a request grant the permission on the application before launch.
 */
package pl.com.minolio.kbcair

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class OverviewActivityTest : AppHost() {

    /**
     * Used to resolve colors for the card checks, and through its shadow to grant permissions and
     * read started activities.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The id doubles as name and website host, so a started intent can be traced back to the card
     * it came from.
     */
    private fun sensor(id: String, latitude: Double = 49.969273, pm25: Float = 10f, pm10: Float = 10f, caqi: Int = 1) =
        """{"id":"$id","name":"$id","pm25":$pm25,"pm10":$pm10,"caqi":$caqi,"provider":{"name":"Airly","website":"https://$id.example"},
           "location":{"latitude":$latitude,"longitude":20.430521}}"""

    /**
     * Puts the sensors under airData.sensors; leaving out either node gives the empty cases tested
     * further down.
     */
    private fun airData(vararg sensors: String) = database("""{"airData":{"sensors":[${sensors.joinToString(",")}]}}""")

    /** A database whose read never ends: a named pipe with no writer. */
    private fun silentDatabase() = File.createTempFile("silent", "").apply { delete(); ProcessBuilder("mkfifo", path).start().waitFor() }.path

    /**
     * Each page holds its own RecyclerView: page 0 is the Airly tab and page 1 Beskid Instruments,
     * as the tab titles below show.
     */
    private fun recycler(activity: OverviewActivity, page: Int) = page(activity, page).findViewById<RecyclerView>(R.id.my_recycler_view)
    private fun sensors(activity: OverviewActivity, page: Int) = (recycler(activity, page).adapter as SensorsListAdapter).sensors
    /**
     * Null until the first row is laid out, so tests wait on this rather than on the adapter's
     * list.
     */
    private fun card(activity: OverviewActivity) = recycler(activity, 0).findViewHolderForAdapterPosition(0) as SensorsListAdapter.SensorViewHolder?
    private fun status(activity: OverviewActivity, page: Int) = page(activity, page).findViewById<TextView>(R.id.status_label)
    private fun loading(activity: OverviewActivity, page: Int) = page(activity, page).findViewById<View>(R.id.loading_indicator).visibility
    /**
     * Null while no snackbar is shown.
     */
    private fun snackbar(activity: OverviewActivity) =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.string()

    /**
     * Both pages must have stopped loading and switched to the status label.
     */
    private fun assertNoData(activity: OverviewActivity) = (0..1).forEach {
        assertEquals("No data", status(activity, it).string())
        assertEquals(View.VISIBLE, status(activity, it).visibility)
        assertEquals(View.INVISIBLE, loading(activity, it))
    }

    @Test
    fun startShowsBothTabsLoading() {
        val activity = launch()
        // With no granted argument the request stays unanswered, so the pages are checked in their
        // initial downloading state.
        run(activity) { shadowOf(activity).lastRequestedPermission != null }
        val tabs = activity.findViewById<TabLayout>(R.id.mTab_ID)
        assertEquals(listOf("Airly", "Beskid Instruments"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        (0..1).forEach {
            assertEquals(View.VISIBLE, loading(activity, it))
            assertEquals("Downloading data…", status(activity, it).string())
        }
    }

    @Test
    fun selectingTabShowsItsPage() {
        val activity = launch()
        run(activity) { shadowOf(activity).lastRequestedPermission != null }
        activity.findViewById<TabLayout>(R.id.mTab_ID).getTabAt(1)!!.select()
        assertEquals(1, activity.findViewById<ViewPager>(R.id.mViewpager_ID).currentItem)
    }

    @Test
    fun sensorsGoToTheirPagesNearestFirst() {
        // The assertions expect airly- ids on page 0 sorted by distance, the bi- id alone on page
        // 1 and other-1 on neither.
        val activity = launch(airData(sensor("airly-far", 50.1), sensor("bi-1"), sensor("other-1"), sensor("airly-near", 49.97)))
        run(activity, granted = false) { sensors(activity, 0).isNotEmpty() }
        assertEquals(listOf("airly-near", "airly-far"), sensors(activity, 0).map { it.sensorId })
        assertEquals(listOf("bi-1"), sensors(activity, 1).map { it.sensorId })
        // Once data arrives, both the loading indicator and the status label are hidden.
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE), listOf(loading(activity, 0), status(activity, 0).visibility))
    }

    @Test
    fun cardShowsReadings() {
        // PM2.5 37.5 shows as 150% and PM10 20 as 40%, so the percentages are taken against 25 and
        // 50; 37.5 is shown rounded to 38.
        val activity = launch(airData(sensor("airly-1", 49.979273, pm25 = 37.5f, pm10 = 20f, caqi = 4)))
        run(activity, granted = false) { card(activity) != null }
        val card = card(activity)!!
        assertEquals("airly-1", card.nameTextView.string())
        // The sensor lies 0.01° of latitude, about 1.1 km, from the point used when the permission
        // is denied.
        assertEquals(listOf("150%", "38 µg/m³", "40%", "20 µg/m³", "1.1 km"), listOf(card.pm25percentageTextView, card.pm25valueTextView,
            card.pm10percentageTextView, card.pm10valueTextView, card.distanceTextView).map { it.string() })
        // The PM2.5 bar stops at 100 even though its label reads 150%.
        assertEquals(listOf(100, 40), listOf(card.pm25bar.progress, card.pm10bar.progress))
        // 37.5 falls in the High band and 20 in the Low band, matching the band edges in
        // RulesTest.
        assertEquals(app.getColor(R.color.pm_level_high), card.pm25bar.progressTintList!!.defaultColor)
        assertEquals(app.getColor(R.color.pm_level_low), card.pm10bar.progressTintList!!.defaultColor)
        assertEquals(app.getColor(R.color.aqi_level_high), (card.aqiBar.background as ColorDrawable).color)
        assertEquals("Airly", card.providerTextView.string())
        assertNotNull((card.providerTextView.text as Spanned).getSpans(0, 5, UnderlineSpan::class.java).singleOrNull())
        assertNotNull(card.providerLogo.drawable)
    }

    @Test
    fun providerNameOpensWebsiteInChromeElseAnyBrowser() {
        val activity = launch(airData(sensor("airly-1")))
        run(activity, granted = false) { card(activity) != null }
        // With activity checking on, a start that nothing resolves fails, so a browser is
        // installed before the first click.
        shadowOf(app).checkActivities(true)
        fun install(browser: String) = ComponentName(browser, "Browser").let {
            shadowOf(app.packageManager).addActivityIfNotPresent(it)
            shadowOf(app.packageManager).addIntentFilterForActivity(it,
                IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        }
        install("org.example.browser")
        // First pass: only a non-Chrome browser exists and the intent has no package. After Chrome
        // is installed, the second click targets it.
        for (expected in listOf(null, "com.android.chrome")) {
            card(activity)!!.providerTextView.performClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_VIEW, Uri.parse("https://airly-1.example"), expected), listOf(intent.action, intent.data, intent.`package`))
            install("com.android.chrome")
        }
    }

    @Test
    fun rotationShowsSensorsOnTheRestoredPages() {
        val activity = launch(airData(sensor("airly-1"), sensor("bi-1")))
        run(activity, granted = false) { sensors(activity, 1).isNotEmpty() }
        // recreate rebuilds the activity the way a configuration change does, so the helpers are
        // pointed at the new instance.
        val rotated = controller.recreate().get()
        run(rotated, granted = false) { sensors(rotated, 1).isNotEmpty() }
        assertEquals(listOf("airly-1"), sensors(rotated, 0).map { it.sensorId })
        val tabs = rotated.findViewById<TabLayout>(R.id.mTab_ID)
        assertEquals(listOf("Airly", "Beskid Instruments"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
    }

    @Test
    fun destroyStopsDatabaseCallbacksAndTimers() {
        // Granted up front so no permission request or rationale dialog takes part.
        shadowOf(app).grantPermissions(permission)
        val pipe = silentDatabase()
        // The snapshot taken before launch picks out the Timer threads that the launch starts.
        val before = Thread.getAllStackTraces().keys
        val activity = launch(pipe)
        val timers = Thread.getAllStackTraces().keys.filter { it !in before && it.name.startsWith("Timer") }
        val list = recycler(activity, 0).adapter as SensorsListAdapter
        controller.destroy()
        // Writing to the pipe unblocks the pending read, which then posts its result to the main
        // thread.
        File(pipe).writeText("""{"airData":{"sensors":[${sensor("airly-1")}]}}""")
        // The wait is expected to time out: the list stays empty because destroy removed the
        // listener.
        run(activity, millis = 1000) { list.sensors.isNotEmpty() }
        assertEquals(0, list.sensors.size)
        // Each timer thread must have ended within a second.
        timers.forEach { it.join(1000) }
        assertEquals(listOf(false, false), timers.map { it.isAlive })
    }

    @Test
    fun missingOrUnreadableDataShowsNoDataOnBothPages() {
        // "{}" has no airData node, while the missing file makes the read throw; both must end in
        // No data.
        for (database in listOf(database("{}"), "missing.json")) {
            val activity = launch(database)
            run(activity, granted = false) { status(activity, 1).string() == "No data" }
            assertNoData(activity)
        }
    }

    @Test
    fun answerWithoutSensorsOnlyStopsTimers() {
        val activity = launch(database("""{"airData":{}}"""))
        // Nothing to wait for, so this runs the full 5.5 s. The absent snackbar and the
        // still-visible loader show that the answer stopped the timers and changed nothing else.
        run(activity, millis = 5500)
        assertNull(snackbar(activity))
        assertEquals(View.VISIBLE, loading(activity, 0))
    }

    @Test
    fun slowDownloadShowsSnackbarsThenNoData() {
        shadowOf(app).grantPermissions(permission)
        val activity = launch(silentDatabase())
        // The pipe never answers, so the first snackbar comes from a timer within 6 s, and the
        // failure follows within a further 11 s.
        run(activity, millis = 6000) { snackbar(activity) != null }
        assertEquals("Downloading takes longer than usual", snackbar(activity))
        run(activity, millis = 11000) { snackbar(activity) == "Download failed" }
        assertEquals("Download failed", snackbar(activity))
        assertNoData(activity)
    }

    @Test
    fun slowDownloadShowsRationaleOnTheUiThread() {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        val activity = launch(silentDatabase())
        // run never answers requests here, so a dialog can only come from the rationale path while
        // the download hangs.
        run(activity, millis = 16000) { ShadowDialog.getLatestDialog() != null }
        assertEquals(true, ShadowDialog.getLatestDialog()?.isShowing)
    }

    @Test
    fun rationaleOkRequestsPermission() {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        val activity = launch()
        run(activity) { ShadowDialog.getLatestDialog() != null }
        // The rationale dialog comes first, and no request is made until its positive button is
        // pressed.
        assertNull(shadowOf(activity).lastRequestedPermission)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run(activity) { shadowOf(activity).lastRequestedPermission != null }
        assertEquals(listOf(permission), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun distancesFromFallbackWhenDeniedAndFromDeviceWhenGranted() {
        val database = airData(sensor("airly-1", 49.979273))
        val denied = launch(database)
        run(denied, granted = false) { sensors(denied, 0).isNotEmpty() }
        // Denied: the distance is measured from a fixed point about 1112 m from the sensor.
        assertEquals(1112f, sensors(denied, 0)[0].distance, 2f)
        // Granted: the last known GPS location sits on the sensor itself, so the distance is about
        // 0.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 49.979273; longitude = 20.430521 })
        val granted = launch(database)
        run(granted, granted = true) { sensors(granted, 0).isNotEmpty() }
        assertEquals(0f, sensors(granted, 0)[0].distance, 1f)
    }
}
