/*
 * Outcome of a voice token fetch: a credential on success, otherwise a typed token failure.
 */
package cn.galnevia.app.rally.intercom

sealed class IntercomFetchResult {
    data class Ok(val credential: IntercomCredential) : IntercomFetchResult()
    data class Failed(val failure: IntercomTokenFailure) : IntercomFetchResult()
}
