package cn.galnevia.app.ui.common

import cn.galnevia.app.data.ImageUploadSlot

/**
 * 上传路线照片到对应槽，由 [ImageUploadSlot.upload] 负责；onNeedLogin 透传给它。
 */
suspend fun uploadRoutePhotoSlot(slot: ImageUploadSlot, onNeedLogin: () -> Unit) = slot.upload(onNeedLogin)
