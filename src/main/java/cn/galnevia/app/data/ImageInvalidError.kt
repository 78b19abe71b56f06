package cn.galnevia.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import retrofit2.HttpException

/**
 * 后端「图片审核」失败结构化错误。body 形如
 * `{"code":"image_invalid","assetId":"wt_..","error":"这张图片不能用了"}`。
 *
 * 定位哪张:**优先按 assetId 匹配** body 附带的资产 id;没有 assetId 或匹配不到时,
 * 回填全部已上传的格子。见 [targets] / [apply]。
 */
data class ImageInvalidError(val assetId: String?, val text: String) {
    companion object {
        /** 格子侧统一红提示 */
        const val SLOT_TEXT = "这张图片不能用了"

        /** 解析后端 body;空、非 JSON object 或非 image_invalid 返回 null。
         *  assetId 为空串时记为 null。 */
        fun parse(body: String?): ImageInvalidError? {
            if (body.isNullOrBlank()) return null
            // Malformed JSON or a non-object top level both throw inside runCatching and end as
            // null.
            val obj = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
            if (obj.s("code") != "image_invalid") return null
            return ImageInvalidError(
                assetId = obj.s("assetId").ifEmpty { null },
                text = obj.s("error"),
            )
        }

        /** JSON 字符串字段,去首尾空白;缺失 / 非字符串返空串。 */
        private fun JsonObject.s(k: String): String =
            this[k]?.let { it as? JsonPrimitive }?.takeIf { it.isString }?.content?.trim() ?: ""

        /** 从 HTTP 异常取后端 body,返解析后的拒图错误;非 HTTP 异常、读取失败或
         *  非 image_invalid 返 null。 */
        fun of(e: Throwable): ImageInvalidError? {
            val http = e as? HttpException ?: return null
            val body = try {
                http.response()?.errorBody()?.source()?.let { src ->
                    src.request(Long.MAX_VALUE)
                    src.buffer.clone().readUtf8()
                }
            } catch (readError: Throwable) {
                // Any failure while reading the body is treated as not an image rejection.
                null
            } ?: return null
            return parse(body)
        }

        /** 纯函数:本次拒图该回填到哪些已上传的格子。
         *  assetId 非 null 且能在已上传列表里命中 → 只那几张;
         *  否则回填全部已上传的格子。没有已上传格子时返 []。 */
        fun targets(assetId: String?, uploaded: List<String?>): List<Int> {
            // Indices of slots with an uploaded id; for example ["a", null, "b", "a"] gives [0, 2,
            // 3].
            val idx = uploaded.indices.filter { uploaded[it] != null }
            if (assetId != null) {
                // With assetId "a" this gives [0, 3]; with "z" it falls through to [0, 2, 3].
                val hit = idx.filter { uploaded[it] == assetId }
                // 命中优先;id 不命中则回落到全部已上传格
                if (hit.isNotEmpty()) return hit
            }
            return idx
        }

        /** 把拒图 error 应用到 slots(就地 reject),返本次命中格子数。 */
        fun apply(e: ImageInvalidError, slots: List<ImageUploadSlot>): Int {
            // Slots not yet uploaded map to null, so they are never rejected.
            val uploaded = slots.map { it.uploaded?.id }
            val idx = targets(e.assetId, uploaded)
            idx.forEach { slots[it].reject(SLOT_TEXT) }
            return idx.size
        }
    }
}
