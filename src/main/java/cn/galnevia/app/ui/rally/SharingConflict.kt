/*
 * Module-internal record of a ride id, title and message, each nullable.
 */
package cn.galnevia.app.ui.rally

internal data class SharingConflict(val rideId: String?, val title: String?, val message: String?)
