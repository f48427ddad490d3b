// Stand-in for the analytics service, which is not to be had here: it logs each event, makes its
// ids once per process and has no OAID provider.
package com.galdemex.analytics

import android.util.Log
import java.util.UUID

class KaleAnalyticsManager private constructor() {
    private val umid = UUID.randomUUID().toString()
    private val umzid = UUID.randomUUID().toString()

    fun getOAID(): String? = null

    fun getUMID(): String = umid

    fun getUMZID(): String = umzid

    fun logEvent(name: String) {
        Log.i(TAG, name)
    }

    fun logEvent(name: String, property: String, value: Int) = log(name, property, value)

    fun logEvent(name: String, property: String, value: Double) = log(name, property, value)

    fun logEvent(name: String, property: String, value: Boolean) = log(name, property, value)

    fun logEvent(name: String, property: String, value: Float) = log(name, property, value)

    fun logEvent(name: String, property: String, value: String) = log(name, property, value)

    private fun log(name: String, property: String, value: Any) {
        Log.i(TAG, "$name $property=$value")
    }

    companion object {
        const val TAG = "KaleAnalytics"
        private val INSTANCE = KaleAnalyticsManager()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
