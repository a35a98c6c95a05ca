// Stand-in for the Firebase Realtime Database client: why a read was cancelled.
package com.google.firebase.database

class DatabaseError(val message: String)
