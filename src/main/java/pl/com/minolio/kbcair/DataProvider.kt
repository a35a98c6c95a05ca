/*
 * Listens to the Firebase Realtime Database node airData and passes each result to every
 * registered DataProviderListener. startUpdatingData attaches one ValueEventListener. Each
 * snapshot is mapped to AirData and sent to postData, or to postError when the mapping gives null
 * or the read is cancelled. stopUpdatingData detaches that listener.
 */
package pl.com.minolio.kbcair

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import pl.com.minolio.kbcair.data.AirData

class DataProvider {

    private val database = FirebaseDatabase.getInstance()
    /**
     * Kept in insertion order and not deduplicated, so a listener added twice gets every callback
     * twice.
     */
    private val dataListeners: MutableList<DataProviderListener> = mutableListOf()
    private var valueListener: ValueEventListener? = null

    fun addDataListener(listener: DataProviderListener) {
        dataListeners.add(listener)
    }

    fun startUpdatingData() {
        // The listener stays registered until stopUpdatingData, so listeners get a call for the
        // current value and again on every later change.
        valueListener = database.getReference("airData").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val value = snapshot.getValue(AirData::class.java)
                // A missing node, or a snapshot that maps to null, is reported as an error rather
                // than as empty data.
                if (value != null) postData(value) else postError()
            }

            override fun onCancelled(error: DatabaseError) {
                postError()
            }

        })
    }

    fun stopUpdatingData() {
        valueListener?.let { database.getReference("airData").removeEventListener(it) }
    }

    private fun postData(data: AirData) {
        dataListeners.forEach {
            it.onNewData(data)
        }
    }

    private fun postError() {
        dataListeners.forEach {
            it.onError()
        }
    }

}
