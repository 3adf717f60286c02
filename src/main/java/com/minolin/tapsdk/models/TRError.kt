/*
 * Reported error: a nullable numeric code and a nullable description.
 */
package com.minolin.tapsdk.models

data class TRError(val code: Int?, val description: String?)
