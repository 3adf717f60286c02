/*
 * One reward from the page: identifier, placement tag, currency and amount.
 */
package com.minolin.tapsdk.models

data class TRReward(
    val rewardIdentifier: String?,
    val placementTag: String?,
    val currencyName: String?,
    val rewardAmount: Int?,
)
