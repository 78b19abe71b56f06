/*
 * Turns a token endpoint's HTTP response into either a classified failure or a credential.
 * failureOf reads code and message from a JSON error body and hands them to
 * IntercomTokenFailure.classify. credentialOf decodes a success body through IntercomCredentialDto
 * and builds the credential with the server time taken from the Date header, or the phone time
 * when that header is unusable.
 */
package cn.galnevia.app.rally.intercom

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 拿令牌的结果归一:格式不对或解码失败即返回 [IntercomFetchResult.Failed]。
 */
object IntercomTokenResponse {
    private val json = Json { ignoreUnknownKeys = true }

    /** 非 2xx → 友好错误;body 可空,解析不到时按状态码兜底。 */
    fun failureOf(status: Int, body: String?): IntercomTokenFailure {
        // 文案取 message,缺失时退回 error。
        val (code, message) = runCatching {
            val text = body?.takeIf { it.isNotBlank() } ?: return@runCatching null to null
            // Malformed JSON throws inside runCatching and, like a non-object body such as an
            // array, yields no code or message, so the status alone picks the case.
            val obj = json.parseToJsonElement(text) as? JsonObject ?: return@runCatching null to null
            val code = obj.stringField("code")
            val message = obj.stringField("message") ?: obj.stringField("error")
            code to message
        }.getOrDefault(null to null)
        return IntercomTokenFailure.classify(status, code, message)
    }

    private fun JsonObject.stringField(key: String): String? {
        val element = this[key] as? JsonPrimitive ?: return null
        // A non-string primitive, such as "code": 42, counts as absent.
        return if (element.isString) element.contentOrNull else null
    }

    /**
     * 200 正文 → 凭据。[dateHeader] 是 HTTP `Date` 头,
     * 用它作为服务器时刻;解析不到退化用手机时钟。
     */
    fun credentialOf(body: String?, dateHeader: String?, phoneNowMs: Long): IntercomFetchResult {
        // A blank body or a null from decode gives a Transient failure, which is retryable.
        val dto = body?.takeIf { it.isNotBlank() }?.let { IntercomCredentialDto.decode(it) }
            ?: return IntercomFetchResult.Failed(IntercomTokenFailure.Transient("数据格式不对,请更新野径"))
        val serverNowMs = parseHttpDate(dateHeader) ?: phoneNowMs
        return IntercomFetchResult.Ok(dto.credential(serverNowMs))
    }

    /** RFC 1123 HTTP-date → epoch ms;解析不到 null。 */
    fun parseHttpDate(raw: String?): Long? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        return runCatching {
            ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
        }.getOrNull()
    }
}
