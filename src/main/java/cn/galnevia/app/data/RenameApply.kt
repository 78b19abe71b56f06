package cn.galnevia.app.data

/**
 * Applies the rename outcome on the main thread. If [ProfileStore]'s session token no longer
 * equals the one read at entry, the outcome is dropped and reported as
 * [ProfileStore.StaleSessionException]; otherwise a successful nickname is applied and the
 * result is passed to onDone.
 */
internal fun renameApply(tok: String?, r: Result<String>, onDone: (Result<String>) -> Unit) {
    // A changed token means another session began during the request, so this outcome must not
    // touch the profile.
    val stillCurrent = ProfileStore.sessionToken == tok

    if (stillCurrent) r.getOrNull()?.let { ProfileStore.applyNickname(it) }
    onDone(if (stillCurrent) r else Result.failure(ProfileStore.StaleSessionException))
}
