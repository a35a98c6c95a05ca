// Stand-in for the Firebase Realtime Database client. Unknown keys are skipped on read anyway.
package com.google.firebase.database

@Target(AnnotationTarget.CLASS)
annotation class IgnoreExtraProperties
