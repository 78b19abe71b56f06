/*
 * Pairs a millisecond deadline with a nullable millisecond time, compared and copied by value.
 */
package cn.galnevia.app.ui.rally

data class KeptArrival(val deadlineMs: Long, val keptAtMs: Long?)
