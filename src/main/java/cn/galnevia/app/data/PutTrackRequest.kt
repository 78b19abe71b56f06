package cn.galnevia.app.data

import okhttp3.MultipartBody

// 执行 syncPutTrack 请求（id 转小写）；cn/galnevia/app/data/CloudSync 的 pushTracks 上传轨迹元+点。
suspend fun putTrackRequest(id: String, metaPart: MultipartBody.Part, ptsPart: MultipartBody.Part) = Api.service.syncPutTrack(id.lowercase(), metaPart, ptsPart)
