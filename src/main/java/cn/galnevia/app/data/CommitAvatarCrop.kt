/*
 * Renders the crop in the caller's context, then switches to the main thread to set and upload the
 * result.
 */
package cn.galnevia.app.data

import android.graphics.Bitmap
import android.graphics.RectF
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 方形裁切并保存为新头像：把 [src] 的裁切区 [crop] 渲染成方形，
 * 回主线程设为头像并上传（附上改前头像以便回退），
 * 再回调 [onDone] 告知裁切是否成功。
 */
suspend fun commitAvatarCrop(
    src: Bitmap,
    crop: RectF,
    onDone: (Boolean) -> Unit,
) {
    val bytes = PhotoCodec.renderSquare(src, crop)
    withContext(Dispatchers.Main) {
        if (bytes != null) {
            // Read before setAvatar replaces it; a null previous avatar is passed on as is.
            val prevAvatar = ProfileStore.avatarBytes
            ProfileStore.setAvatar(bytes)
            ProfileStore.uploadAvatar(ProfileStore.AvatarRevert(prevAvatar))
        }
        onDone(bytes != null)
    }
}
