package pl.com.minolio.kbcair

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import java.io.File
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity

/**
 * Does what Android does for the app under Robolectric: launches OverviewActivity, runs the main
 * looper and answers the location-permission request. The start and the tests share it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHost {

    val permission = Manifest.permission.ACCESS_FINE_LOCATION
    private var answered: ShadowActivity.PermissionsRequest? = null
    lateinit var controller: ActivityController<OverviewActivity>

    /** Launches the activity on the given database file, or on the Firebase stand-in's default. */
    fun launch(database: String? = null): OverviewActivity {
        if (database == null) System.clearProperty("firebase.database") else System.setProperty("firebase.database", database)
        controller = Robolectric.buildActivity(OverviewActivity::class.java).setup()
        return controller.get()
    }

    /** A database file holding the given JSON. */
    fun database(json: String) = File.createTempFile("database", ".json").apply { writeText(json) }.path

    /**
     * Runs the main looper, in step with the clock, until the condition holds or the time is up.
     * A pending permission request is answered with the given grant, or left unanswered for null.
     */
    fun run(activity: OverviewActivity, granted: Boolean? = null, millis: Long = 5000, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (!until() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            val request = shadowOf(activity).lastRequestedPermission
            if (granted != null && request != null && request !== answered) {
                answered = request
                shadowOf(activity.application).apply { if (granted) grantPermissions(permission) else denyPermissions(permission) }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
            }
        }
    }

    /** The root view of the given page. */
    fun page(activity: OverviewActivity, index: Int): View =
        (activity.findViewById<ViewPager>(R.id.mViewpager_ID).adapter as SensorPageAdapter).getItem(index).requireView()

    fun TextView.string() = text.toString()
}
