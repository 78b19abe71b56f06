/*
 * Sorts any error thrown by the offroad public calls into one of four failure kinds, so the UI
 * never handles Retrofit, serialization or IO exceptions directly. A carried OffroadException is
 * passed through as is, a dismissed phone-binding prompt becomes a 403 status, HTTP errors split
 * on 401, IO errors become Network, and anything else becomes Decoding.
 */
package cn.galnevia.app.ui.offroad

import cn.galnevia.app.data.PhoneGate
import cn.galnevia.app.ui.common.serverErrorText
import java.io.IOException
import kotlinx.serialization.SerializationException
import retrofit2.HttpException

/** 越野公开能力的稳定失败模型：不把 Retrofit / 序列化 / IO 异常直接交给界面。 */
sealed interface OffroadFailure {
    /** 服务端返回 401。 */
    data object Unauthorized : OffroadFailure

    /** 非 401 的服务端失败，或发布前未绑定手机号。 */
    data class Status(val code: Int, val message: String) : OffroadFailure

    /** 本机网络或连接不可用。 */
    data object Network : OffroadFailure

    /** 解码失败，也用于其他未归类的异常。 */
    data object Decoding : OffroadFailure

    companion object {
        /**
         * OffroadException is checked first so an already classified failure is not reclassified;
         * for example, an HttpException with code 500 gives Status(500, server text).
         */
        fun of(e: Throwable): OffroadFailure = when (e) {
            is OffroadException -> e.failure
            is PhoneGate.BindDismissed ->
                Status(403, "发布内容前请先绑定手机号")
            is HttpException -> if (e.code() == 401) {
                Unauthorized
            } else {
                // When serverErrorText yields null, the message falls back to empty so it stays
                // non-null.
                Status(e.code(), serverErrorText(e).orEmpty())
            }
            is IOException -> Network
            is SerializationException -> Decoding
            else -> Decoding
        }
    }
}
