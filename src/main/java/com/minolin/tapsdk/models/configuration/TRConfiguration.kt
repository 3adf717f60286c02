/*
 * Presentation configuration parsed from page JSON: either a nav bar whose abandon item holds a
 * confirmation modal's texts, or a WebView frame with a vertical-scroll value. Every field is
 * nullable.
 */
package com.minolin.tapsdk.models.configuration

data class TRConfiguration(val navBar: TRNavBar?, val webView: TRWebViewConfiguration?)

data class TRNavBar(val abandonNavItem: TRAbandonNavItem?)

data class TRAbandonNavItem(val title: String?, val modal: TRModal?)

data class TRModal(val message: String?, val positiveButton: String?, val negativeButton: String?)

data class TRWebViewConfiguration(val frame: TRFrame?, val verticalScroll: Int?)

data class TRFrame(val width: Double?, val height: Double?, val x: Double?, val y: Double?)
