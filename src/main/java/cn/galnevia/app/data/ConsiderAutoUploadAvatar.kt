/*
 * Thin suspend wrapper: the bytes go straight to ProfileStore's avatar auto-upload.
 */
package cn.galnevia.app.data

/**
 * 以默认参数跑一次头像自动上传。
 */
suspend fun considerAutoUploadAvatar(bytes: ByteArray) {
    ProfileStore.runAvatarAutoUpload(bytes)
}
