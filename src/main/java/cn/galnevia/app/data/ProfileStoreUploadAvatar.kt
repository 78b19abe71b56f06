/*
 * Passes the avatar bytes and revert argument unchanged to ProfileStore.runAvatarUpload.
 */
package cn.galnevia.app.data

suspend fun ProfileStore.uploadAvatar(
    bytes: ByteArray,
    revert: ProfileStore.AvatarRevert,
) = ProfileStore.runAvatarUpload(bytes, revert)
