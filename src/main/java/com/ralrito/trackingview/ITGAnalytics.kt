/*
 * Records screen views as a "screen_tracker" Firebase Analytics event, either automatically on
 * each activity start or through manualRecordView. initModule must run first: it registers the
 * lifecycle callbacks and copies settings from ConfigModule, and until then recordViewInternal
 * drops every view. On start, processActivityStarted picks a name (short or full class name, or a
 * registered custom name), stores it with the class, then records it unless tracking is off or the
 * activity is excluded. recordViewInternal builds the parameters, logs them, then moves current
 * values into the previous slots for the next event.
 */
package com.ralrito.trackingview

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.ralrito.trackingview.utils.ModuleLogDebugTree
import com.ralrito.trackingview.utils.toBundle

import timber.log.Timber

object ITGAnalytics {

    const val EVENT_SCREEN_TRACKER = "screen_tracker"

    /** Firebase Analytics */
    private var firebaseAnalytics = Firebase.analytics

    /**
     * These getters turn null into "", so the parameter map never holds null and the isNotEmpty
     * checks in recordViewInternal can skip absent previous values.
     */
    private fun getCurrentViewName(): String = _currentViewName ?: ""

    private fun getPreviousViewName(): String = _previousViewName ?: ""

    private fun getCurrentActivityClass(): String = _currentActivityClass ?: ""

    private fun getPreviousActivityClass(): String = _previousActivityClass ?: ""

    /** Config Module */
    private var configModule_ = ConfigModule()

    /** Application instance */
    private var application: Application? = null

    fun initModule(application: Application, configModule: ConfigModule = ConfigModule()) {
        Timber.v("[ITGAnalytics] Initializing")

        // Unregistering first means a repeated initModule call on the same application does not
        // leave the callbacks registered twice.
        this.application?.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        this.application = application
        this.application?.registerActivityLifecycleCallbacks(lifecycleCallbacks)

        this.configModule_ = configModule
        autoViewTracker = configModule.autoViewTracker
        automaticTrackingShouldUseShortName = configModule.automaticTrackingShouldUseShortName
        // Merges configured exceptions with ones added before init, dropping duplicates; config
        // [A] plus earlier [A, B] gives [A, B].
        exceptionsAutoTrackingActivity = configModule.exceptionsAutoTrackingActivity.plus(exceptionsAutoTrackingActivity).distinct().toMutableList()
        // The config map replaces any names added earlier and is shared by reference, so later
        // addCustomName calls also write into configModule.listMapName.
        listCustomName = configModule.listMapName
        // Set last, so recordViewInternal starts sending events only after every setting above is
        // applied.
        isInitialised = true

        Timber.v("[ITGAnalytics] Initializing done")
    }

    private var isInitialised = false

    private var _currentViewName: String? = null

    private var _previousViewName: String? = null

    private var _currentActivityClass: String? = null

    private var _previousActivityClass: String? = null

    /**
     * Stays true until the first recorded view, so "start" = "1" is sent on one event only.
     */
    private var firstView = true

    data class ViewData(
        var viewStartTime: Long = 0,
        var viewName: String? = null
    )

    /**
     * Set the application if not done when calling the initModule method
     */
    fun setApplication(application: Application) {
        this.application = application
        /**
         * Re-applies the stored config, so values changed since through setAutoViewTracker or
         * similar setters are overwritten.
         */
        initModule(application, configModule_)
    }

    /**
     * Only start and stop are forwarded; the other callbacks do nothing.
     */
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityDestroyed(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStarted(activity: Activity) {
            processActivityStarted(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            processActivityStopped(activity)
        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
    }

    private var enableLogging_ = false

    /**
     * Enable or not the log with Timber
     */
    fun setLoggingEnabled(enableLogging: Boolean) {
        // Passing false only clears the flag; a tree already planted keeps logging, and each true
        // call plants another one.
        enableLogging_ = enableLogging
        if (enableLogging) {
            Timber.plant(ModuleLogDebugTree())
            Timber.d("Enabling logging")
        }
    }

    fun isLoggingEnabled(): Boolean {
        return enableLogging_
    }

    private var autoViewTracker: Boolean = true

    fun setAutoViewTracker(autoViewTracker: Boolean) {
        this.autoViewTracker = autoViewTracker
    }

    fun isAutoViewTrackerEnabled(): Boolean {
        return autoViewTracker
    }

    private var automaticTrackingShouldUseShortName = true

    fun setAutomaticTrackingShouldUseShortName(automaticTrackingShouldUseShortName: Boolean) {
        this.automaticTrackingShouldUseShortName = automaticTrackingShouldUseShortName
    }

    fun isAutomaticTrackingShouldUseShortName(): Boolean {
        return automaticTrackingShouldUseShortName
    }

    /**
     * Activity instances are compared with ==, so an exception covers that exact instance, not
     * every activity of its class.
     */
    private var exceptionsAutoTrackingActivity: MutableList<Activity> = mutableListOf()

    private var listCustomName: MutableMap<String, String> = mutableMapOf()

    fun addCustomName(activityClass: Class<*>, nameCustom: String) {
        // Keyed by simple name and looked up the same way, so classes with equal simple names in
        // different packages share one custom name.
        listCustomName[activityClass.simpleName] = nameCustom
    }

    fun addException(act: Activity) {
        // Keeps the list free of duplicates.
        if (exceptionsAutoTrackingActivity.any { e -> e == act }) {
            return
        }
        exceptionsAutoTrackingActivity.add(act)
    }

    fun removeException(act: Activity) {
        if (exceptionsAutoTrackingActivity.all { e -> e != act }) {
            return
        }
        exceptionsAutoTrackingActivity.remove(act)
    }

    fun isExceptionAutoTracked(act: Activity): Boolean {
        return exceptionsAutoTrackingActivity.any { e -> e == act }
    }

    /**
     * To be called manually if automatic screen tracking is disabled
     */
    fun manualRecordView(viewName: String) {
        manualRecordView(viewName, mutableMapOf())
    }

    /**
     * To be called manually if automatic screen tracking is disabled
     */
    fun manualRecordView(viewName: String, viewSegmentation: Map<String, Any>) {
        Timber.i("Calling recordView [$viewName]")
        // Copied into a mutable map because recordViewInternal takes a MutableMap.
        recordViewInternal(viewName, viewSegmentation.toMutableMap())
    }

    private fun recordViewInternal(viewName: String, customViewSegmentation: MutableMap<String, Any>) {

        if (!isInitialised) {
            Timber.e("Initialisation not yet done")
            return
        }

        // An empty name is rejected before any state changes, so previous values stay as they
        // were.
        if (viewName.isEmpty()) {
            Timber.e("viewName is null or empty")
            return
        }

        if (isLoggingEnabled()) {
            Timber.d("Recording view with name: [$viewName], previous view ID:[${getCurrentViewName()}], first:[$firstView])")
            Timber.d("customViewSegmentation: $customViewSegmentation")
            Timber.d("currentViewID: ${getCurrentViewName()}, previousViewID: ${getPreviousViewName()}")
        }

        val _currentViewData = ViewData()
        _currentViewData.viewStartTime = System.currentTimeMillis()
        _currentViewData.viewName = viewName
        val viewSegmentation = mutableMapOf<String, Any>()

        viewSegmentation[FirebaseAnalytics.Param.SCREEN_NAME] = _currentViewData.viewName ?: ""
        viewSegmentation[FirebaseAnalytics.Param.SCREEN_CLASS] = getCurrentActivityClass()
        // "visit" is sent on every event; "start" is added only on the first one.
        viewSegmentation["visit"] = "1"
        if (firstView) {
            viewSegmentation["start"] = "1"
        }
        viewSegmentation["start_time"] = _currentViewData.viewStartTime
        if (getPreviousViewName().isNotEmpty()) {
            viewSegmentation["previous_screen_name"] = getPreviousViewName()
        }
        if (getPreviousActivityClass().isNotEmpty()) {
            viewSegmentation["previous_class"] = getPreviousActivityClass()
        }

        // Caller entries are written last and override built-in keys; passing "visit" = "2"
        // replaces "1".
        for (segmentation in customViewSegmentation) {
            viewSegmentation[segmentation.key] = segmentation.value
        }

        Timber.d("viewSegmentation: $viewSegmentation")

        // toBundle converts the map into the Bundle that logEvent takes.
        firebaseAnalytics.logEvent(EVENT_SCREEN_TRACKER, viewSegmentation.toBundle())

        // The next event's previous_screen_name is this view's name, manual or automatic; the
        // previous class is the class that processActivityStarted stored before this call.
        _previousViewName = viewName
        // The current class becomes the previous one only when an event is actually sent, so
        // skipped activities never appear as previous_class.
        _previousActivityClass = getCurrentActivityClass()
        if (firstView) {
            firstView = false
        }
    }

    private fun processActivityStopped(activity: Activity) {
        Timber.d("processActivityStopped: ${activity.javaClass.simpleName}")
        // Stopping an activity logs its name but sends no event.
        if (autoViewTracker) {
        }
    }

    private fun processActivityStarted(activity: Activity) {
        Timber.d("processActivityStarted: ${activity.javaClass.simpleName}")
        // Short name gives e.g. "MainActivity"; the full name includes the package, e.g.
        // "com.example.MainActivity".
        var usedActivityName: String = if (this.automaticTrackingShouldUseShortName) {
            activity.javaClass.simpleName
        } else {
            activity.javaClass.name
        }

        // A custom name registered for the activity overrides the automatic one
        if (listCustomName.containsKey(activity.javaClass.simpleName)) {
            // containsKey was checked just above, so the value is present and toString yields the
            // custom name itself.
            usedActivityName = listCustomName[activity.javaClass.simpleName].toString()
        }
        Timber.d("processActivityStopped: listCustomName $listCustomName")
        Timber.d("processActivityStopped: usedActivityName $usedActivityName")

        // Stored before recording so SCREEN_CLASS is this activity; this runs even for excluded
        // activities, so a later manual view reports their class.
        _currentViewName = usedActivityName
        _currentActivityClass = activity.javaClass.simpleName
        // Both the global flag and the per-instance exception list can suppress the automatic
        // event.
        if (autoViewTracker && !isExceptionAutoTracked(activity)) {
            recordViewInternal(usedActivityName, mutableMapOf())
        }
    }
}
