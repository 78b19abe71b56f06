/*
 * Fetches the cloud avatar, normalizes it, and adopts it only while no local avatar is set; every
 * exit, including early returns, clears the adopting flag.
 */
package cn.galnevia.app.data

/**
 * 本机无头像时：拉取云头像设成本地（并记上签名与资源号，免回传）；拉不到则留空 🧑。
 */
internal suspend fun adoptCloudAvatar(url: String, a: MeAvatar) {
    try {
        val full = Api.absoluteUrl(url) ?: url
        val bytes = ProfileStore.downloadBytes(full) ?: return
        val norm = AvatarCodec.normalize(bytes) ?: return
        // Checked after the suspending download, so a local avatar set meanwhile is kept.
        if (ProfileStore.avatarBytes == null) {
            ProfileStore.setAvatar(norm)
            val sig = AvatarCloud.signature(norm)
            ProfileStore.uploadedSig = sig
            ProfileStore.uploadedAsset = a.assetId
            ProfileStore.prefs?.edit()
                ?.putString("avatar_uploaded_sig", sig)
                ?.putString("avatar_uploaded_asset", a.assetId)
                ?.apply()
        }
    } finally {
        ProfileStore.adoptingCloudAvatar = false
    }
}
