@file:JvmName("UtilsKt")

package com.ralrito.trackingview.utils

import android.os.Bundle

/**
 * Converts a Map to a Bundle.
 * String, Int, Long, Boolean, Float and Double values keep their type; any other value is stored
 * as its string form.
 */
fun Map<String, Any>.toBundle(): Bundle {
    val bundle = Bundle()
    for (entry in this.entries) {
        val value = entry.value
        when (value) {
            is String -> bundle.putString(entry.key, value)
            is Int -> bundle.putInt(entry.key, value)
            is Long -> bundle.putLong(entry.key, value)
            is Boolean -> bundle.putBoolean(entry.key, value)
            is Float -> bundle.putFloat(entry.key, value)
            is Double -> bundle.putDouble(entry.key, value)
            else -> bundle.putString(entry.key, entry.value.toString())
        }
    }
    return bundle
}

/**
 * Converts the given Bundle to a Map, keeping only supported value types.
 */
fun Bundle.toMap(bundle: Bundle): Map<String, Any> {
    val map = mutableMapOf<String, Any>()
    for (key in bundle.keySet()) {
        // Null values and types not listed match no branch, so they are left out of the map.
        when (bundle.get(key)) {
            is String -> map[key] = bundle.getString(key) ?: ""
            is Int -> map[key] = bundle.getInt(key)
            is Long -> map[key] = bundle.getLong(key)
            is Boolean -> map[key] = bundle.getBoolean(key)
            is Float -> map[key] = bundle.getFloat(key)
            is Double -> map[key] = bundle.getDouble(key)
        }
    }
    return map
}

/**
 * Gets current timestamp in seconds since epoch.
 */
fun Utils.currentTimestampSeconds(): Int {
    // Integer division drops the milliseconds, so 1_700_000_000_999 ms gives 1_700_000_000.
    return (System.currentTimeMillis() / 1000L).toInt()
}
