/*
 * Uploads a JPEG as a multipart form with a text `kind` part and an `image/jpeg` `file` part, then
 * turns the JSON reply into an UploadedImage. Both public entry points share send and differ only
 * in whether the request runs inside PhoneGate.guarded. A reply whose id is missing or empty
 * counts as a failure, and caught exceptions are mapped to ImageUploadFailure, except
 * cancellation, which is rethrown.
 */
package cn.galnevia.app.data

import cn.galnevia.app.diag.DiagUpload
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * 真实 [ImageUploadApi]：multipart `kind`(text) + `file`(image/jpeg)；用 [Api.service]。
 * 解析 `{id,url}`；`id` 缺失/空→[ImageUploadFailure]（非静默占位）。
 */
class ImageUploadHttp : ImageUploadApi {

    override suspend fun upload(jpeg: ByteArray, kind: ImageUploadKind): UploadedImage =
        send(jpeg, kind, promptBind = true)

    override suspend fun uploadWithoutPhonePrompt(jpeg: ByteArray, kind: ImageUploadKind): UploadedImage =
        send(jpeg, kind, promptBind = false)

    private suspend fun send(jpeg: ByteArray, kind: ImageUploadKind, promptBind: Boolean): UploadedImage {
        // The id check sits inside the DiagUpload.track block, so a reply without an id throws
        // inside track rather than after it returns.
        suspend fun post() = DiagUpload.track {
            val service = Api.service
            val kindPart = MultipartBody.Part.createFormData("kind", kind.wire)
            val filePart = MultipartBody.Part.createFormData(
                "file", "image.jpg",
                jpeg.toRequestBody("image/jpeg".toMediaType()),
            )
            val element = service.uploadImage(kindPart, filePart)
            // 响应须带非空 id，否则按失败处理
            val id = runCatching { element.jsonObject }.getOrNull()?.get("id")?.jsonPrimitive?.content
            if (id.isNullOrEmpty()) throw ImageUploadRules.failure(-1, null)
            element
        }
        return try {
            // With promptBind true, post runs inside PhoneGate.guarded, and a BindDismissed thrown
            // from it becomes a failure below.
            val element = if (promptBind) PhoneGate.guarded { post() } else post()
            val obj = runCatching { element.jsonObject }.getOrNull()
                ?: throw ImageUploadRules.failure(-1, null)
            // post returns the raw element, so the id is read again here; a missing url gives an
            // empty string rather than a failure.
            val id = obj["id"]?.jsonPrimitive?.content.orEmpty()
            if (id.isEmpty()) throw ImageUploadRules.failure(-1, null)
            val url = obj["url"]?.jsonPrimitive?.content.orEmpty()
            UploadedImage(id, url)
        } catch (c: CancellationException) {
            throw c
        } catch (e: ImageUploadFailure) {
            throw e
        } catch (_: PhoneGate.BindDismissed) {
            throw ImageUploadFailure("发布内容前请先绑定手机号", true)
        } catch (e: HttpException) {
            // If the error body is absent or not a JSON object, bodyJson is null; for example, a
            // 413 with an HTML body gives failure(413, null, null).
            val bodyJson = runCatching { e.response()?.errorBody()?.string()?.let { Api.json.parseToJsonElement(it).jsonObject } }.getOrNull()
            throw ImageUploadRules.failure(e.code(), bodyJson.stringField("error"), bodyJson.stringField("code"))
        } catch (_: IOException) {
            // Network errors pass a null code, while unexpected exceptions pass -1.
            throw ImageUploadRules.failure(null, null)
        } catch (_: Exception) {
            throw ImageUploadRules.failure(-1, null)
        }
    }

    /**
     * Only JSON strings are returned, so a numeric value such as "code": 5 yields null.
     */
    private fun JsonObject?.stringField(key: String): String? =
        (this?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
}
