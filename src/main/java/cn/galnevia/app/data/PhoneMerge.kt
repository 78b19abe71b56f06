package cn.galnevia.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 手机号换绑时的账号合并兜底。
 *
 * 本处只承载解析 + 文案 + token 提取。
 */
object PhoneMerge {

    private val json = Json { ignoreUnknownKeys = true }

    /** 默认标题(server 缺失时兜底)。 */
    const val TITLE = "该手机号已关联其他账号"

    /** 默认正文(server 缺失时兜底)。 */
    const val BODY =
        "该手机号已注册野径账号。继续绑定后,该手机号将关联至当前账号," +
        "原账号将予以注销,注销后原账号数据不可恢复。"

    /** 默认确认按钮文案。 */
    const val CONFIRM = "确认绑定"

    /**
     * 从响应 data JSON 提取 [PhoneMergeAsk]。
     *
     * - data JSON 缺失 / 空白 / 解析失败 / 非对象 → null
     * - 缺 mergeToken 或为空 → null
     * - mergeTitle/Body/Confirm 缺失或空白 → fallback 默认文案([TITLE] / [BODY] / [CONFIRM])
     */
    fun ask(raw: String?): PhoneMergeAsk? {
        if (raw.isNullOrBlank()) return null
        // Malformed JSON, arrays and bare primitives all become null instead of throwing.
        val obj = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull() ?: return null
        // The token is only checked for emptiness and is never trimmed, unlike the texts, so
        // surrounding whitespace is kept.
        val token = stringField(obj, "mergeToken")?.takeIf { it.isNotEmpty() } ?: return null
        return PhoneMergeAsk(
            token = token,
            title = pickOrDefault(obj, "mergeTitle", TITLE),
            body = pickOrDefault(obj, "mergeBody", BODY),
            confirm = pickOrDefault(obj, "mergeConfirm", CONFIRM),
        )
    }

    /**
     * Only quoted JSON strings count: numbers, booleans, JSON null, objects and arrays all yield
     * null, so they fall back to defaults or reject the token.
     */
    private fun stringField(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * The returned text is trimmed, so "  确认 " becomes "确认", and whitespace-only text falls back
     * to the default.
     */
    private fun pickOrDefault(obj: JsonObject, key: String, default: String): String =
        stringField(obj, key)?.trim()?.takeIf { it.isNotEmpty() } ?: default

    /**
     * 这两个错误 code 需要补一次 me 查询。
     */
    fun needsMeCheck(code: String): Boolean =
        code == "merge_token_invalid" || code == "phone_already_bound"
}
