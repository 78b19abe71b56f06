package cn.galnevia.app.rally.intercom

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Decodes the credential envelope and projects it onto [IntercomCredential].
 *
 * Extra keys are tolerated (`ignoreUnknownKeys = true`); missing fields
 * decode as null and become empty strings in [Parsed.credential].
 */
object IntercomCredentialDto {
    /** A decoded channel + optional echo pair, pre-credential. */
    class Parsed(
        val appId: String?,
        val channel: String?,
        val account: String?,
        val token: String?,
        val expiresAtMs: Long?,
        val echoChannel: String?,
        val echoToken: String?,
    ) {
        /**
         * Builds the [IntercomCredential], with empty strings for missing
         * fields. `serverNowMs` is the server's current time used for the TTL.
         */
        fun credential(serverNowMs: Long, fallbackTtl: Double = IntercomTokenPolicy.DEFAULT_TTL): IntercomCredential =
            IntercomCredential(
                appId = appId ?: "",
                channel = channel ?: "",
                account = account ?: "",
                token = token ?: "",
                ttl = IntercomTokenPolicy.ttl(expiresAtMs, serverNowMs, fallbackTtl),
                echoChannel = echoChannel,
                echoToken = echoToken,
            )
    }

    /**
     * Strict parsing: non-standard JSON such as unquoted strings fails and decode returns null,
     * while unknown keys are ignored.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = false }

    /** Decode the JSON envelope into a [Parsed] (or null on bad JSON or non-object root). */
    fun decode(body: String): Parsed? {
        val root = runCatching {
            json.parseToJsonElement(body) as? JsonObject
        }.getOrNull() ?: return null
        // Accepts a date string or a numeric epoch; a JSON null, a boolean or a missing key leaves
        // expiresAtMs null for the TTL policy.
        val expiresAt = (root["expiresAt"] as? JsonPrimitive)?.let {
            when {
                it.isString -> IntercomFlexibleDate.parse(it.content)
                else -> it.doubleOrNull?.let { n ->
                    IntercomFlexibleDate.fromEpoch(n)
                }
            }
        }
        // Nothing is required at this stage; missing fields stay null.
        return Parsed(
            appId = root.stringField("appId"),
            channel = root.stringField("channel"),
            account = root.stringField("account"),
            token = root.stringField("token"),
            expiresAtMs = expiresAt,
            echoChannel = root.stringField("echoChannel"),
            echoToken = root.stringField("echoToken"),
        )
    }

    /**
     * Only JSON strings count: a number such as "channel": 123 yields null, which the credential
     * then turns into an empty string.
     */
    private fun JsonObject.stringField(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
}
