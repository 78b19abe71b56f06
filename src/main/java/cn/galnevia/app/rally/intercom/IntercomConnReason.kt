/*
 * Names why a connection ended: fixed singleton reasons plus Other, which carries a raw integer,
 * with an SDK code only for token failures.
 */
package cn.galnevia.app.rally.intercom

/**
 * 断开原因。
 */
sealed class IntercomConnReason {
    object None      : IntercomConnReason()
    object Lost      : IntercomConnReason()
    object Rejected  : IntercomConnReason()
    object JoinFailed: IntercomConnReason()
    object Interrupted: IntercomConnReason()
    object Banned    : IntercomConnReason()
    /** token 过期，SDK code 109 */
    object TokenExpired: IntercomConnReason()
    /** 无效 token，SDK code 110 */
    object InvalidToken: IntercomConnReason()
    object EchoTest  : IntercomConnReason()
    data class Other(val raw: Int) : IntercomConnReason()

    /**
     * Null for all reasons except TokenExpired and InvalidToken.
     */
    val sdkCode: Int? get() = when (this) {
        TokenExpired -> 109
        InvalidToken -> 110
        else         -> null
    }

    /**
     * Singletons print their simple class name, e.g. "Lost".
     */
    override fun toString(): String =
        if (this is Other) "Other($raw)" else javaClass.simpleName
}
