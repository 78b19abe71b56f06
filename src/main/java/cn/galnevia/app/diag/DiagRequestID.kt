/*
 * Wraps only a request id that passed format checks, so every instance holds exactly 12 lowercase
 * hex characters. The companion overloads take it from a raw string, a Retrofit response header or
 * a failure, and each returns null when no valid id is found.
 */
package cn.galnevia.app.diag

import java.util.Locale

import retrofit2.HttpException
import retrofit2.Response

/** Request id：格式 = 12 位小写 hex，不合格式的一律视为没有。 */
class DiagRequestID private constructor(val value: String) {
    /**
     * Equality and hash follow the normalized value, so ids parsed from input with different
     * casing compare equal.
     */
    override fun equals(other: Any?): Boolean = other is DiagRequestID && other.value == value
    override fun hashCode(): Int = value.hashCode()

    companion object {
        /** 响应头名。 */
        const val HEADER = "X-Request-Id"

        // A null input becomes empty and fails the length check. For example, " ABCDEF012345 "
        // yields abcdef012345, while 11 characters or a 'g' yields null.
        fun of(raw: String?): DiagRequestID? {
            val hex = raw.orEmpty().trim().lowercase(Locale.ROOT)
            return if (hex.length == 12 && hex.all { it in '0'..'9' || it in 'a'..'f' }) DiagRequestID(hex) else null
        }

        /** 从 HTTP 响应头取 id。 */
        fun of(r: Response<*>?): DiagRequestID? = of(r?.headers()?.get(HEADER))

        /** 从失败中取 id：只有 [HttpException] 带着响应。 */
        fun of(e: Throwable?): DiagRequestID? = (e as? HttpException)?.let { of(it.response()) }
    }
}
