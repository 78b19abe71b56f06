package cn.galnevia.app.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

// 执行 syncPutPhoto 请求（jpeg 原始字节做 RequestBody）；cn/galnevia/app/data/CloudSync 的 syncGarage 用它。
suspend fun putPhotoRequest(vid: String, jpeg: ByteArray) = Api.service.syncPutPhoto(vid, jpeg.toRequestBody("image/jpeg".toMediaType()))
