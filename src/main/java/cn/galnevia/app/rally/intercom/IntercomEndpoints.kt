/*
 * Builds the relative path for fetching a ride's voice token, with echo=1 added for echo tests.
 */
package cn.galnevia.app.rally.intercom

import java.net.URLEncoder

object IntercomEndpoints {

    fun voiceTokenPath(rideId: String, echo: Boolean): String {
        // URLEncoder writes spaces as "+", which are rewritten to %20 for a path segment, so "a
        // b/c" becomes a%20b%2Fc.
        val encoded = URLEncoder.encode(rideId, "UTF-8").replace("+", "%20")
        val base = "v1/rides/$encoded/rally/voice/token"
        return if (echo) "$base?echo=1" else base
    }
}
