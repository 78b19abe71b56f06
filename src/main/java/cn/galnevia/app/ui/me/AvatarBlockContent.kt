/*
 * Reads the avatar bytes, upload phase, error text and busy flags from ProfileStore and passes
 * them, with action lambdas, to AvatarBlock. The caller owns avatarErrorState, which holds the
 * local error; the remove, cloud and WeChat actions clear it, while pick and upload leave it as
 * is.
 */
package cn.galnevia.app.ui.me

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.ProfileStore

/**
 * 头像区块：把 ProfileStore 中的头像状态与选择、移除、上传、采用云端/微信头像等回调交给 AvatarBlock。
 * 只有存在微信头像地址时才提供“使用微信头像”回调。
 */
@Composable
internal fun AvatarBlockContent(
    ax: Boolean,
    pickAvatar: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    avatarErrorState: MutableState<String?>,
) {
    val avatar = ProfileStore.avatarBytes
    val avatarError = avatarErrorState.value
    // This only opens the image-only picker. The chosen Uri comes back through the caller's
    // launcher callback, not here.
    val onPickAvatar: () -> Unit = {
        pickAvatar.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }
    val onRemoveAvatar: () -> Unit = {
        ProfileStore.removeAvatar()
        avatarErrorState.value = null
    }
    val phase = ProfileStore.avatarPhase
    val uploadError = ProfileStore.avatarErrorText
    val avatarUploading = ProfileStore.avatarUploading
    val avatarAdopting = ProfileStore.avatarAdopting
    // Upload failures appear through avatarErrorText (uploadError), not avatarErrorState.
    val onUploadAvatar: () -> Unit = { ProfileStore.uploadAvatar() }
    val onUseCloudAvatar: () -> Unit = { avatarErrorState.value = null; ProfileStore.useCloudAvatar() }
    val onUseWeChatAvatar: (() -> Unit)? = ProfileStore.wechatAvatarUrl?.let {
        {
            avatarErrorState.value = null
            ProfileStore.useWeChatAvatar()
        }
    }

    // The arguments are positional, so their order must match AvatarBlock's parameters. Swapping
    // lambdas of the same type, such as onUploadAvatar and onUseCloudAvatar, would still compile
    // but would route taps to the wrong action.
    AvatarBlock(
        avatar, avatarError, ax, onPickAvatar, onRemoveAvatar, phase, uploadError,
        avatarUploading, avatarAdopting, onUploadAvatar, onUseCloudAvatar, onUseWeChatAvatar
    )
}
