// Stand-in for the Firebase Realtime Database client: reads the node at this path from the JSON
// file that FirebaseDatabase names.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonParser
import java.io.File
import kotlin.concurrent.thread

class DatabaseReference(private val path: String) {

    /**
     * Reads the file off the main thread, as the real client does its network reads, then calls
     * the listener on the main thread, unless it was removed meanwhile. The file is read once.
     */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        listeners.add(listener)
        val mainThread = Handler(Looper.getMainLooper())
        val file = File(System.getProperty("firebase.database", "stubs/database.json"))
        thread(isDaemon = true) {
            try {
                val node = file.reader().use { JsonParser.parseReader(it) }.asJsonObject.get(path)
                mainThread.post { if (listener in listeners) listener.onDataChange(DataSnapshot(node)) }
            } catch (e: Exception) {
                mainThread.post { if (listener in listeners) listener.onCancelled(DatabaseError(e.toString())) }
            }
        }
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        listeners.remove(listener)
    }

    private companion object {
        // Touched on the main thread only.
        val listeners = mutableSetOf<ValueEventListener>()
    }
}
