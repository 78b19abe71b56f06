package cn.galnevia.app.ui.share

import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * 微信授权登录往返的 OAuth `state` 管理。
 *
 * 本类只记录**最近一次**发出的 state(覆写即取代):旧回调带着陈旧 state 回来时得到
 * [Verdict.MISMATCH];没有在途授权时得到 [Verdict.NONE];在途授权超过 [TTL_MS] 得到
 * [Verdict.EXPIRED]。
 *
 * 注入 [Store] + 时钟 + 随机源——生产实现落 SharedPreferences(见 [PrefsStore]),测试
 * 可用内存替身。
 */
class WeChatAuthState(
    private val store: Store,
    private val now: () -> Long = System::currentTimeMillis,
    private val newState: () -> String = ::randomState,
) {

    /** 持久化的一份在途授权。 */
    data class Pending(val state: String, val at: Long)

    /** 持久化的读写缝(生产 = SharedPreferences,测试 = 内存)。 */
    interface Store {
        fun read(): Pending?
        fun write(p: Pending)
        fun clear()
    }

    /** [check] 的结论,由 [WeChatAuthOutcome.decide] 转成 UI 该做的事。 */
    enum class Verdict {
        /** 与在途授权完全一致。 */
        MATCH,

        /** 在途授权存在但已超过 [TTL_MS]。 */
        EXPIRED,

        /** 有一份新鲜的在途授权,但回调的 state 缺失或对不上。 */
        MISMATCH,

        /** 本机**没有**在途授权。 */
        NONE,
    }

    /** 为一次微信授权登录发新 state:覆写持久化的在途项,返回待拼进 OAuth `state` 的字串。 */
    fun issue(): String = newState().also { store.write(Pending(it, now())) }

    /**
     * 微信授权回来,核对本机 state。[Verdict.MATCH] 与 [Verdict.EXPIRED] 清掉在途项
     * (回调只许消费一次);MISMATCH 保留原项:一个对不上的 state 不能抹掉正在等待的回调。
     * 比较走 [MessageDigest.isEqual](常量时间)。
     */
    fun check(state: String?): Verdict {
        val pending = store.read() ?: return Verdict.NONE
        // Expiry is tested before the compare, so even a correct state after TTL_MS yields
        // EXPIRED, and the stale entry is cleared.
        if (expired(pending)) {
            store.clear()
            return Verdict.EXPIRED
        }
        // A null state is a MISMATCH and leaves the pending entry in place.
        if (state != null &&
            MessageDigest.isEqual(state.toByteArray(), pending.state.toByteArray())
        ) {
            store.clear()
            return Verdict.MATCH
        }
        return Verdict.MISMATCH
    }

    /** 是否有一份尚未过期的在途授权。 */
    val hasPending: Boolean
        get() = store.read()?.let { !expired(it) } ?: false

    /** 清掉在途授权。 */
    fun clear() = store.clear()

    /**
     * This is strictly greater-than: for a state issued at 1_000, a check at 601_000 is still
     * valid and one at 601_001 is expired. A clock set backwards gives a negative age, which never
     * expires.
     */
    private fun expired(p: Pending) = now() - p.at > TTL_MS

    companion object {
        /** 在途授权的绝对有效期(10 分钟),从发出时刻算起。 */
        const val TTL_MS = 600_000L

        /** 16 字节随机 hex——OAuth state 防 CSRF。 */
        fun randomState(): String {
            val bytes = ByteArray(16)
            SecureRandom().nextBytes(bytes)
            // 16 bytes give 32 lowercase hex characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }

    /** 生产 [Store]:在 SharedPreferences 里存 state 与发出时刻两个值。 */
    class PrefsStore(private val prefs: SharedPreferences) : Store {
        override fun read(): Pending? {
            // An empty stored state reads as no pending entry. A missing time defaults to 0, which
            // a wall clock reads as long expired.
            val s = prefs.getString(KEY_STATE, null)?.ifEmpty { null } ?: return null
            return Pending(s, prefs.getLong(KEY_AT, 0L))
        }

        override fun write(p: Pending) {
            prefs.edit().putString(KEY_STATE, p.state).putLong(KEY_AT, p.at).apply()
        }

        override fun clear() {
            prefs.edit().remove(KEY_STATE).remove(KEY_AT).apply()
        }

        private companion object {
            /** 持久化的键名。 */
            const val KEY_STATE = "wx_login_state"
            const val KEY_AT = "wx_login_state_at"
        }
    }
}
