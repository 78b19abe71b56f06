/*
 * Runs every avatar API call (bind, remove, use WeChat) through one shared error mapper, call. The
 * mapper passes cancellation and phone-required HTTP errors through unchanged. It reads the JSON
 * error body of other HTTP errors and turns a 404 with code avatar_unusable into a non-retryable
 * ImageUploadFailure. All other failures go to ImageUploadRules.
 */
package cn.galnevia.app.data

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import retrofit2.HttpException

/**
 * 真实头像实现 ([AvatarApi]). 额外认一个已烂头像 code:
 *
 * - `404 avatar_unusable` → 抛 `ImageUploadFailure(error, retryable=false, code)`;
 *   错误体没给文案时用"这张头像不可用,请重新上传".
 * - 需绑手机 ([PhoneGate]) 的 HTTP 错误原样抛出.
 *
 * 其它一律走共享归类器 [ImageUploadRules].
 */
class AvatarHttp : AvatarApi {

    override suspend fun bind(assetId: String): MeAvatar = call {
        AvatarCloud.parse(Api.service.bindAvatar(AvatarBindBody(assetId))) ?: error("avatar response unreadable")
    }

    override suspend fun remove() {
        call { Api.service.removeAvatar() }
    }

    override suspend fun useWeChat(): MeAvatar = call { AvatarCloud.parse(Api.service.useWeChatAvatar()) ?: error("avatar response unreadable") }

    /**
     * 统一异常归类: 取消照抛; HTTP 错误读错误体 (code/error) 归类; IO 错误与其它异常交给 [ImageUploadRules].
     */
    private suspend fun <T> call(block: suspend () -> T): T {
        return try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is caught before the generic Exception branch, so a cancelled coroutine
            // is never turned into an upload failure.
            throw e
        } catch (e: HttpException) {
            if (PhoneGate.isPhoneRequired(e.code(), e.response()?.errorBody())) throw e
            // A missing, non-JSON or non-object error body yields null here, so both callField
            // lookups then return null.
            val obj = runCatching {
                e.response()?.errorBody()?.string()?.let { Api.json.parseToJsonElement(it).jsonObject }
            }.getOrNull()
            val errCode = obj.callField("code")
            if (e.code() == 404 && errCode == "avatar_unusable") {
                val msg = obj.callField("error")?.takeIf { it.isNotBlank() } ?: "这张头像不可用,请重新上传"
                throw ImageUploadFailure(msg, retryable = false, code = errCode, status = 404)
            }
            throw ImageUploadRules.failure(e.code(), obj.callField("error"), errCode)
        } catch (e: IOException) {
            // IO failures reach the rules with a null status, while other exceptions reach them
            // with -1.
            throw ImageUploadRules.failure(null, null)
        } catch (e: Exception) {
            throw ImageUploadRules.failure(-1, null)
        }
    }

    /**
     * Only string primitives count, so a numeric value such as "code": 404 gives null.
     */
    private fun JsonObject?.callField(key: String): String? =
        (this?.get(key) as? JsonPrimitive)?.let { p -> if (p.isString) p.content else null }
}
