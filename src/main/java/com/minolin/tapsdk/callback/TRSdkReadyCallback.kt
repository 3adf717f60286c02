/*
 * Single-method listener invoked when the SDK reports that it is ready.
 */
package com.minolin.tapsdk.callback

fun interface TRSdkReadyCallback {
    fun onMinoLinSdkReady()
}
