/*
 * Shows sensors in two tabs, each a SensorsFragment in a ViewPager. onCreate builds the tabs,
 * subscribes to DataProvider and starts two timers. A data or error callback cancels the timers
 * and sends a sensor list to handleSensors, which may first ask for the fine location permission.
 * processSensors then gets the last known location or a fixed default, and presentSensors builds
 * view models and splits them between the tabs. A timeout or an error sends an empty list down the
 * same path.
 */
package pl.com.minolio.kbcair

import android.Manifest
import android.content.DialogInterface
import android.location.Location
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import pl.com.minolio.kbcair.data.AirData
import pl.com.minolio.kbcair.data.Sensor
import pl.com.minolio.kbcair.viewmodel.SensorViewModel
import pl.com.minolio.kbcair.viewmodel.SensorViewModelFactory

class OverviewActivity :
    AppCompatActivity(),
    ActivityCompat.OnRequestPermissionsResultCallback,
    TabLayout.OnTabSelectedListener,
    DataProviderListener
{

    private lateinit var vp: ViewPager
    private lateinit var tabLayout: TabLayout

    private lateinit var pagerAdapter: SensorPageAdapter
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    // One provider per activity instance: onCreate registers this activity on it, and onDestroy
    // detaches its Firebase listener.
    private val dataProvider = DataProvider()

    // Request code passed to both requestPermissions calls; onRequestPermissionsResult does not
    // compare it.
    private val permissionLocationRequest = 99
    // Holds the sensor list while the permission prompt is open, so onRequestPermissionsResult can
    // present it afterwards; it is set only when the permission is missing.
    private var pendingSensors: List<Sensor>? = null

    private var longUpdateTimer: Timer? = null
    private var dataTimeoutTimer: Timer? = null

    private var lastDataTimestamp: Date? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_overview)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        vp = findViewById(R.id.mViewpager_ID)
        addPages()

        tabLayout = findViewById(R.id.mTab_ID)
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        tabLayout.setupWithViewPager(vp)
        tabLayout.addOnTabSelectedListener(this)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        dataProvider.addDataListener(this)
        dataProvider.startUpdatingData()
        scheduleTimers()
    }

    // Both timers fire once. After 5 s a hint is shown. After 15 s the screen takes the error
    // path, which shows an empty list. The first onNewData or onError cancels both, as does
    // onDestroy. Both bodies run on the UI thread.
    private fun scheduleTimers() {
        longUpdateTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() = runOnUiThread {
                    Snackbar.make(tabLayout, resources.getString(R.string.long_download), Snackbar.LENGTH_SHORT).show()
                }
            }, 5000)
        }

        dataTimeoutTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() = runOnUiThread {
                    Snackbar.make(tabLayout, resources.getString(R.string.download_failed), Snackbar.LENGTH_SHORT).show()
                    // The Firebase listener stays attached, so data that arrives after this
                    // timeout still reaches onNewData and replaces the empty lists.
                    handleError()
                }
            }, 15000)
        }
    }

    override fun onDestroy() {
        // Stops the Firebase listener and both timers before the superclass teardown.
        dataProvider.stopUpdatingData()
        cancelTimers()
        super.onDestroy()
    }

    private fun cancelTimers() {
        longUpdateTimer?.cancel()
        dataTimeoutTimer?.cancel()
    }

    private fun addPages() {
        pagerAdapter = SensorPageAdapter(supportFragmentManager)

        // The titles set here are the keys that presentSensors later passes to getFragment to find
        // each tab.
        pagerAdapter.addFragment(SensorsFragment().apply {
            title = this@OverviewActivity.resources.getString(R.string.Airly)
        })

        pagerAdapter.addFragment(SensorsFragment().apply {
            title = this@OverviewActivity.resources.getString(R.string.BeskidInstruments)
        })
        vp.adapter = pagerAdapter
    }

    private fun handleSensors(sensors: List<Sensor>) {
        // This also runs for error results, so an empty list after a failure or timeout can still
        // trigger the permission prompt.
        if (shouldRequestPermissions()) {
            pendingSensors = sensors
            requestLocationPermission()
        } else {
            processSensors(sensors)
        }
    }

    private fun handleError() {
        handleSensors(listOf())
    }

    private fun processSensors(sensors: List<Sensor>) {
        // Fallback used when the device location is not available
        val defaultLocation = Location("").apply {
            latitude = 49.969273
            longitude = 20.430521
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
            // lastLocation may succeed with null, and the default is used then too; presenting
            // waits for this asynchronous result.
            fusedLocationClient.lastLocation
                    .addOnSuccessListener { presentSensors(sensors, it ?: defaultLocation) }
        } else {
            presentSensors(sensors, defaultLocation)
        }
    }

    private fun presentSensors(sensors: List<Sensor>, userLocation: Location) {
        // Models are created once and then split between the two tabs by sensorId prefix. Example:
        // sensorIds airly1, bi7 and x3 put one model in each tab, and x3 appears in neither.
        val models = SensorViewModelFactory.createModel(sensors, userLocation)

        // getFragment returns null for an unknown title, and the ?. call then skips that tab.
        val airlySourceFragment = pagerAdapter.getFragment(resources.getString(R.string.Airly))
        airlySourceFragment?.setSensors(models.filter { it.sensorId.startsWith("airly") })

        val bISourceFragment = pagerAdapter.getFragment(resources.getString(R.string.BeskidInstruments))
        bISourceFragment?.setSensors(models.filter { it.sensorId.startsWith("bi") })
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.let {
            vp.currentItem = tab.position
        }
    }

    private fun shouldRequestPermissions() : Boolean
            = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PermissionChecker.PERMISSION_GRANTED

    private fun requestLocationPermission() =
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.location_title)
                    .setMessage(R.string.location_rationale)
                    .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {
                            ActivityCompat.requestPermissions(this@OverviewActivity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), permissionLocationRequest)
                        }
                    })
                    .create()
                    .show()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), permissionLocationRequest)
        }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The grant result is not read here. processSensors checks the permission again and falls
        // back to the default location when it is missing. Nothing happens if no list was parked.
        pendingSensors?.let {
            processSensors(it)
        }
    }

    override fun onNewData(data: AirData) {
        // Any response, even one without sensors, stops both timers. A null sensors list is then
        // ignored, so the screen keeps its current state.
        cancelTimers()

        val sensors = data.sensors
        if (sensors != null) {
            handleSensors(sensors)
        }
    }

    override fun onError() {
        // The timers are cancelled first so the 15 s timer does not later run handleError a second
        // time.
        cancelTimers()
        handleError()
    }
}
