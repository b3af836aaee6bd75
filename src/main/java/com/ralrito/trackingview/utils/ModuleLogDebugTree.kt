package com.ralrito.trackingview.utils

import com.ralrito.trackingview.ITGAnalytics
import timber.log.Timber

/**
 * The module's Timber debug tree: it logs only while ITGAnalytics logging is enabled.
 */
class ModuleLogDebugTree : Timber.DebugTree() {
    override fun isLoggable(priority: Int): Boolean = ITGAnalytics.isLoggingEnabled()
}
