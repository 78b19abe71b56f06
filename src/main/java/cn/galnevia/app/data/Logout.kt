package cn.galnevia.app.data

/**
 * Signs out on the server. If a rally is being shared it is best-effort told to stop sharing,
 * with a failed request queued to [RallyShareOffOutbox] for a later retry. Failures of the
 * logout call itself are ignored.
 */
internal suspend fun logout(ride: String?, accountBefore: String?, t: String?) {
    // The share-off request goes before the logout call and carries the same token.
    if (ride != null) {
        val ok = runCatching {
            Api.service.rallyShareWithAuth("Bearer $t", ride, RallyShareBody(false))
        }
        // Only a failed share-off is queued; success needs no retry.
        if (ok.isFailure) {
            RallyShareOffOutbox.enqueue(ride, accountBefore)
        }
    }
    // The result is discarded, so a failed logout never throws here.
    runCatching { Api.service.logout("Bearer $t") }
}
