/*
 * Parsed init payload: the user identifier and the page's placements.
 */
package com.minolin.tapsdk.models

data class TRInitPayload(val userIdentifier: String?, val placements: List<TRPlacement>?)
