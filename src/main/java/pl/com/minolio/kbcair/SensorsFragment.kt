/*
 * Tab page that lists sensor view models in a RecyclerView, with a loading indicator and a status
 * label. onCreateView builds the views in a loading state. setSensors, called by the activity,
 * replaces the list and ends that state.
 */
package pl.com.minolio.kbcair

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import pl.com.minolio.kbcair.viewmodel.SensorViewModel

class SensorsFragment : Fragment() {

    /**
     * SensorPageAdapter shows this as the tab title and getFragment uses it to find this page;
     * when the activity is recreated, the adapter copies it onto the restored instance.
     */
    var title = ""
    private lateinit var statusLabel: TextView
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: SensorsListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.sensors_fragment, container, false).apply {
            loadingIndicator = findViewById(R.id.loading_indicator)
            statusLabel = findViewById(R.id.status_label)
            // Each new view starts with the downloading text until setSensors replaces or hides
            // it.
            statusLabel.text = statusLabel.context.resources.getString(R.string.downloading_data)

            viewManager = LinearLayoutManager(activity)
            viewAdapter = SensorsListAdapter()

            recyclerView = findViewById<RecyclerView>(R.id.my_recycler_view).apply {
                // Tells the RecyclerView that its own size does not depend on the adapter
                // contents, so changes to the list do not re-measure it.
                setHasFixedSize(true)
                layoutManager = viewManager
                adapter = viewAdapter
            }
        }
    }

    /**
     * The views are lateinit, so this must only be called after onCreateView. An empty list shows
     * the label with the no-data text; any other list hides it. The loading indicator is
     * hidden in both cases.
     */
    fun setSensors(sensors: List<SensorViewModel>) {
        loadingIndicator.visibility = View.INVISIBLE
        if (sensors.isEmpty()) {
            statusLabel.text = statusLabel.context.resources.getString(R.string.no_data)
            statusLabel.visibility = View.VISIBLE
        } else {
            statusLabel.visibility = View.INVISIBLE
        }
        viewAdapter.sensors = sensors
    }
}
