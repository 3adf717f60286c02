/*
 * Single-method listener that receives the page's rewards as one list.
 */
package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRReward

fun interface TRRewardCallback {
    fun onMinoLinDidReceiveReward(rewards: List<TRReward>)
}
