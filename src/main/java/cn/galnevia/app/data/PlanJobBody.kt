/*
 * Reads a plan-job reply from JSON into nullable fields, returning null when the body is blank or
 * not a JSON object. Each field is type-checked: strings must be JSON strings and numbers must be
 * unquoted, so a mistyped field becomes null instead of failing the whole parse.
 */
package cn.galnevia.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

class PlanJobBody(
    val jobId: String?,
    val status: String?,
    val nextPollSec: Int?,
    val pollDeadlineSec: Int?,
    val code: String?,
    val message: String?,
    val result: JsonElement?,
) {
    companion object {
        fun parse(body: String?): PlanJobBody? {
            if (body.isNullOrBlank()) return null
            val obj = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
            return PlanJobBody(
                jobId = obj.str("jobId"),
                status = obj.str("status"),
                nextPollSec = obj.int("nextPollSec"),
                pollDeadlineSec = obj.int("pollDeadlineSec"),
                code = obj.str("code"),
                message = obj.str("message"),
                result = obj["result"].takeUnless { it == null || it is JsonNull },
            )
        }

        private fun JsonObject.str(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
        private fun JsonObject.int(key: String): Int? =
            (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
    }
}
