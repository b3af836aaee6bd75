// Stand-in for Firebase Analytics (not served by any registry reached here): it sends nothing and
// writes each logged event to android.util.Log under the tag FirebaseAnalytics.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics {

    object Param {
        const val SCREEN_NAME = "screen_name"
        const val SCREEN_CLASS = "screen_class"
    }

    /** Logs "name key=value, key=value", keys sorted. */
    fun logEvent(name: String, params: Bundle?) {
        val keys = params?.keySet()?.sorted() ?: emptyList()
        @Suppress("DEPRECATION")
        Log.i(TAG, "$name " + keys.joinToString(", ") { "$it=${params?.get(it)}" })
    }

    companion object {
        const val TAG = "FirebaseAnalytics"
    }
}
