package cn.galnevia.app.data

/**
 * Runs right after the phone binds: if the cloud avatar state is already known, considers an
 * automatic avatar upload; otherwise refreshes the cloud avatar first.
 */
internal suspend fun markPhoneBound() {
    // An auto upload is only considered once the cloud state is known.
    if (ProfileStore.cloudKnown) ProfileStore.considerAutoUploadAvatar()
    else ProfileStore.refreshAvatarCloud()
}
