/*
 * Checks Utils.currentTimestampSeconds against the system clock and the Map.toBundle and
 * Bundle.toMap conversions.
 */
package com.ralrito.trackingview.utils

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun currentTimestampSecondsIsTheClockInSeconds() {
        val before = System.currentTimeMillis() / 1000
        val seconds = Utils.currentTimestampSeconds()
        // The clock is read both before and after the call, so the test still passes if a second
        // boundary falls between the reads.
        assertTrue(seconds in before..System.currentTimeMillis() / 1000)
    }

    @Test
    fun bundleKeepsSupportedTypesAndStringifiesTheOthers() {
        val bundle = mapOf("n" to 5L, "s" to "text", "list" to listOf(1, 2)).toBundle()
        assertEquals(5L, bundle.getLong("n"))
        assertEquals("text", bundle.getString("s"))
        // A List has no Bundle type, so it is stored as its toString.
        assertEquals("[1, 2]", bundle.getString("list"))

        bundle.putIntArray("array", intArrayOf(1))
        // toMap is called on an empty Bundle with the filled one as its argument; the int array is
        // left out of the result.
        val map = Bundle().toMap(bundle)
        assertEquals(5L, map["n"])
        assertEquals("text", map["s"])
        assertFalse(map.containsKey("array"))
    }
}
