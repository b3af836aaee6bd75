/*
 * Declares an empty object that is the receiver for the currentTimestampSeconds extension
 * function.
 */
package com.ralrito.trackingview.utils

object Utils {
}
