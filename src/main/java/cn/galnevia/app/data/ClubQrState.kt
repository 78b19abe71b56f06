/*
 * A club QR code is either valid (url and text), absent, or expired.
 */
package cn.galnevia.app.data

sealed interface ClubQrState {
    data class Valid(val url: String, val text: String) : ClubQrState
    data object None : ClubQrState
    data object Expired : ClubQrState
}
