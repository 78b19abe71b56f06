package cn.galnevia.app.rally.intercom

/**
 * Supplies intercom credentials for a ride.
 */
interface IntercomCredentialSource {
    /**
     * Fetch a credential for [rideId] and deliver the result to [callback].
     * [echo] requests the echo-test credential.
     *
     * @return a handle the caller can [IntercomCancellable.cancel] to drop a
     *   late response.
     */
    fun fetch(
        rideId: String,
        echo: Boolean,
        callback: (IntercomFetchResult) -> Unit,
    ): IntercomCancellable

    /**
     * A fetch started directly by the rider. Defaults to [fetch].
     */
    fun fetchInteractive(
        rideId: String,
        echo: Boolean,
        callback: (IntercomFetchResult) -> Unit,
    ): IntercomCancellable = fetch(rideId, echo, callback)
}
