package cn.galnevia.app.data

/**
 * Runs the pending avatar delete.
 */
internal suspend fun removeAvatar() {
    // No error handling here; any exception reaches the caller.
    ProfileStore.runPendingAvatarDelete()
}
