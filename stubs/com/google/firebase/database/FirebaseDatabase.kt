// Stand-in for the Firebase Realtime Database client, whose library and server can't be had here.
// The database is a JSON file whose top-level keys are the nodes; the system property
// firebase.database names it (default stubs/database.json).
package com.google.firebase.database

class FirebaseDatabase private constructor() {

    fun getReference(path: String) = DatabaseReference(path)

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseDatabase()
    }
}
