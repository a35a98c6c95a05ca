// Stand-in for the Firebase Realtime Database client: one node of the JSON file, mapped onto the
// data classes by Gson.
package com.google.firebase.database

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement

class DataSnapshot(private val node: JsonElement?) {

    /**
     * Null when the node is missing. Fields of android.* types are not stored, so they are skipped.
     */
    fun <T> getValue(valueType: Class<T>): T? =
        if (node == null || node.isJsonNull) null else gson.fromJson(node, valueType)

    private companion object {
        val gson = GsonBuilder().setExclusionStrategies(object : ExclusionStrategy {
            override fun shouldSkipField(f: FieldAttributes) = f.declaredClass.name.startsWith("android.")
            override fun shouldSkipClass(clazz: Class<*>) = false
        }).create()
    }
}
