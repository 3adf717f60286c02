/*
 * Single-method listener that receives each TRError reported to the host.
 */
package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRError

fun interface TRErrorCallback {
    fun onMinoLinDidError(error: TRError)
}
