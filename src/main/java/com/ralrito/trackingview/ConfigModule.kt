/*
 * Holds tracking settings in a data class that is filled through a chainable Builder, where each
 * setter returns the builder via apply. The built object receives the builder's list and map as
 * the same instances, not copies.
 */
package com.ralrito.trackingview

import android.app.Activity
import timber.log.Timber

data class ConfigModule(
    val automaticTrackingShouldUseShortName: Boolean = true,
    val autoViewTracker: Boolean = true,
    val exceptionsAutoTrackingActivity: MutableList<Activity> = arrayListOf(),
    val trackOrientationChange: Boolean = false,
    val listMapName: MutableMap<String, String> = mutableMapOf()
) {

    data class Builder(
        var automaticTrackingShouldUseShortName: Boolean = true,
        var autoViewTracker: Boolean = true,
        var exceptionsAutoTrackingActivity: MutableList<Activity> = arrayListOf(),
        var trackOrientationChange: Boolean = false,
        var listMapName: MutableMap<String, String> = mutableMapOf()
    ) {
        fun setAutomaticTrackingShouldUseShortName(shouldUseShortName: Boolean) =
            apply { this.automaticTrackingShouldUseShortName = shouldUseShortName }

        fun setAutoViewTracker(autoViewTracker: Boolean) =
            apply { this.autoViewTracker = autoViewTracker }

        /**
         * Adding the same activity twice appends it twice, since the list does not check for
         * duplicates.
         */
        fun addExceptionAutoTrackingActivity(activityClass: Activity) =
            apply { this.exceptionsAutoTrackingActivity.add(activityClass) }


        fun setTrackOrientationChange(trackOrientationChange: Boolean) =
            apply { this.trackOrientationChange = trackOrientationChange }

        /**
         * Keys by the class's simpleName, so a later call with the same simple name, even from
         * another package, replaces the earlier value; the whole map is logged after each change.
         */
        fun addCustomName(activityClass: Class<*>, nameCustom: String) = apply {
            this.listMapName[activityClass.simpleName] = nameCustom
            Timber.d("listMapName: $listMapName")
        }

        /**
         * The result shares the builder's list and map, so exceptions or custom names added after
         * build also show up in this config.
         */
        fun build() = ConfigModule(
            automaticTrackingShouldUseShortName = automaticTrackingShouldUseShortName,
            autoViewTracker = autoViewTracker,
            exceptionsAutoTrackingActivity = exceptionsAutoTrackingActivity,
            trackOrientationChange = trackOrientationChange,
            listMapName = listMapName
        )
    }
}
