/*
 * Placement parsed from page JSON: a tag, an optional error, and an offer whose event nests
 * separate portrait and landscape configurations.
 */
package com.minolin.tapsdk.models

import com.minolin.tapsdk.models.configuration.TRConfiguration

data class TRPlacement(val tag: String?, val error: TRError?, val offer: TROffer? = null)

data class TROffer(val event: TREvent?)

data class TREvent(val configuration: TROrientationConfiguration?)

data class TROrientationConfiguration(
    val portraitConfiguration: TRConfiguration?,
    val landscapeConfiguration: TRConfiguration?,
)
