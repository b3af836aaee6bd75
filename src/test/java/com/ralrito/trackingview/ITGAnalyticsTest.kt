/*
 * Runs ITGAnalytics against real Robolectric activity lifecycles and checks what it sent by
 * reading back the lines that FirebaseAnalytics.logEvent writes to android.util.Log under
 * FirebaseAnalytics.TAG. Before each test, the object's private fields are reset by reflection,
 * logging is switched off, Timber trees are removed and the log history is cleared, so no state
 * carries over between tests. The tests cover screen naming, the previous-screen fields, exception
 * lists, manual views, logging, and late binding of the application.
 */
package com.ralrito.trackingview

import android.app.Activity
import android.app.Application
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class ITGAnalyticsTest {

    class MainActivity : Activity()
    class DetailActivity : Activity()
    class OtherActivity : Activity()

    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** ITGAnalytics is one object per class loader: each test starts from a new process's state. */
    @Before
    fun newProcess() {
        /**
         * Each name must match a private field of ITGAnalytics exactly, or getDeclaredField throws
         * and every test fails; passing null as the receiver works only for static fields.
         */
        mapOf(
            "isInitialised" to false, "firstView" to true, "_currentViewName" to null,
            "_previousViewName" to null, "_currentActivityClass" to null, "_previousActivityClass" to null
        ).forEach { (name, value) ->
            ITGAnalytics::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        ITGAnalytics.setLoggingEnabled(false)
        /**
         * Removes trees left by an earlier test, so log lines cannot be counted twice.
         */
        Timber.uprootAll()
        /**
         * Clears earlier tests' log lines, so events() returns only this test's sends.
         */
        ShadowLog.reset()
    }

    /** The events the Firebase Analytics stand-in logged, each with its name under "event". */
    private fun events(): List<Map<String, String>> =
        ShadowLog.getLogsForTag(FirebaseAnalytics.TAG).map { item ->
            item.msg.substringAfter(' ').split(", ").filter { it.isNotEmpty() }
                .associate { it.substringBefore('=') to it.substringAfter('=') } +
                ("event" to item.msg.substringBefore(' '))
        }

    /**
     * setup() runs create, start and resume, so any lifecycle callbacks registered on the
     * application fire.
     */
    private fun start(activity: Class<out Activity>) = Robolectric.buildActivity(activity).setup()

    @Test
    fun startedActivitiesAreSentWithThePreviousScreen() {
        ITGAnalytics.initModule(app, ConfigModule.Builder().build())
        start(MainActivity::class.java)
        start(DetailActivity::class.java)

        // Destructuring needs at least two events; any later ones are ignored.
        val (first, second) = events()
        assertEquals(ITGAnalytics.EVENT_SCREEN_TRACKER, first["event"])
        assertEquals("MainActivity", first["screen_name"])
        assertEquals("MainActivity", first["screen_class"])
        // Values come back as text because the log line prints each Bundle value with toString.
        assertEquals("1", first["start"])
        assertEquals("DetailActivity", second["screen_name"])
        assertEquals("MainActivity", second["previous_screen_name"])
        assertEquals("MainActivity", second["previous_class"])
        assertFalse(second.containsKey("start"))
    }

    @Test
    fun customNamesWinOverTheFullClassName() {
        ITGAnalytics.initModule(
            app,
            ConfigModule.Builder()
                .setAutomaticTrackingShouldUseShortName(false)
                .addCustomName(MainActivity::class.java, "Home")
                .build()
        )
        ITGAnalytics.addCustomName(DetailActivity::class.java, "Details")
        start(MainActivity::class.java)
        start(DetailActivity::class.java)
        start(OtherActivity::class.java)

        // The config's custom name and one added after init both apply; with short names off,
        // other screens use the full class name.
        assertEquals(listOf("Home", "Details", OtherActivity::class.java.name), events().map { it["screen_name"] })
        // screen_class stays the simple name even when screen_name is the full one.
        assertEquals("OtherActivity", events()[2]["screen_class"])
    }

    @Test
    fun exceptionsAreNotSentUntilRemoved() {
        // Activities are only created, not started, so they can be registered as exceptions before
        // any start event fires.
        val main = Robolectric.buildActivity(MainActivity::class.java).create()
        val detail = Robolectric.buildActivity(DetailActivity::class.java).create()
        ITGAnalytics.initModule(app, ConfigModule.Builder().addExceptionAutoTrackingActivity(main.get()).build())
        ITGAnalytics.addException(detail.get())
        main.start()
        detail.start()
        assertTrue(events().isEmpty())

        ITGAnalytics.removeException(detail.get())
        // Stopping and restarting fires a new start event after the exception is removed.
        detail.stop().start()
        assertEquals(listOf("DetailActivity"), events().map { it["screen_name"] })
    }

    @Test
    fun manualViewsAreSentWhileAutomaticTrackingIsOff() {
        ITGAnalytics.initModule(app, ConfigModule.Builder().setAutoViewTracker(false).build())
        start(MainActivity::class.java)
        assertTrue(events().isEmpty())

        ITGAnalytics.manualRecordView("Cart", mapOf("items" to 3, "visit" to "2"))
        val sent = events().single()
        assertEquals("Cart", sent["screen_name"])
        // A manual view still takes screen_class from the activity that is currently shown.
        assertEquals("MainActivity", sent["screen_class"])
        assertEquals("3", sent["items"])
        assertEquals("2", sent["visit"])
    }

    @Test
    fun previousScreenNameIsTheLastViewSent() {
        ITGAnalytics.initModule(app, ConfigModule.Builder().addCustomName(DetailActivity::class.java, "Details").build())
        start(DetailActivity::class.java)
        ITGAnalytics.manualRecordView("X", mapOf("k" to 5))
        ITGAnalytics.manualRecordView("Y")

        // The first view has no previous screen, so the map lookup gives null; each manual view
        // then becomes the next one's previous name.
        assertEquals(listOf(null, "Details", "X"), events().map { it["previous_screen_name"] })
    }

    @Test
    fun viewsBeforeInitModuleAndEmptyNamesAreNotSent() {
        ITGAnalytics.manualRecordView("Early")
        ITGAnalytics.initModule(app)
        ITGAnalytics.manualRecordView("")
        assertTrue(events().isEmpty())
    }

    @Test
    fun loggingStopsWhenDisabled() {
        // Re-reads the log on each call, so each count includes everything logged so far.
        val calls = { ShadowLog.getLogs().filter { it.msg.startsWith("Calling recordView") } }
        ITGAnalytics.initModule(app)
        ITGAnalytics.setLoggingEnabled(true)
        ITGAnalytics.manualRecordView("A")
        assertEquals(1, calls().size)

        ITGAnalytics.setLoggingEnabled(false)
        ITGAnalytics.manualRecordView("B")
        assertEquals(1, calls().size)
    }

    @Test
    fun setApplicationInitialisesOnceWithTheHeldConfig() {
        // A bare Application is given first; the later setApplication calls must use the held
        // config, and the single event shows the second call does not initialise again.
        ITGAnalytics.initModule(Application(), ConfigModule.Builder().setAutomaticTrackingShouldUseShortName(false).build())
        ITGAnalytics.setApplication(app)
        ITGAnalytics.setApplication(app)
        start(MainActivity::class.java)

        assertEquals(listOf(MainActivity::class.java.name), events().map { it["screen_name"] })
    }
}
