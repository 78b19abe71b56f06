/*
 * Wraps two string key-value slots and a cipher so that callers can read and write plaintext while
 * values are stored sealed. Reads prefer the legacy plaintext slot and migrate its value into the
 * sealed slot as they go. Writes fall back to plaintext when sealing fails. Every public entry
 * point is synchronized on the instance, so a migration or fallback step cannot interleave with
 * another one.
 */
package cn.galnevia.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.Base64

/**
 * 敏感 K-V 的密封层：value 经 [SecretCipher] 密封、Base64 编码后写入密封槽。
 *
 * **调用面仍是明文 String**：[read]/[get] 解开后的明文活在进程堆里（每次读新建，不缓存）。
 *
 * **读路径影子迁移**：先读旧明文槽——有值即采纳并**立刻**密封重写再删明文（密封不成则留明文并上报
 * [Event.PLAIN_FALLBACK]，下次重试）；旧明文槽为空再读密封槽。
 *
 * **降级**：密封失败时写回旧明文槽并删除密封槽中的旧值，同时上报 [Event.PLAIN_FALLBACK]。
 */
class SecretStore(
    private val legacy: SecretKv,
    private val sealed: SecretKv,
    private val cipher: SecretCipher,
    private val report: (Event) -> Unit = {},
) {
    /** 降级事件，经 report 上报（默认 no-op）。 */
    enum class Event { UNREADABLE, PLAIN_FALLBACK, READ_FAILED }

    /** 读一个槽的结果（见 [read]）。 */
    sealed interface Read {
        /** 拿到明文；[sealed] 表示该值此刻已在密封槽中。 */
        data class Ok(val value: String, val sealed: Boolean) : Read
        /** 本来就没有任何持久值。 */
        data object Absent : Read
        /** 密封值无法再解开（密钥已失效或载荷损坏），密封槽已清除。 */
        data object Lost : Read
        /** 本次解封出错：诚实未知，密封值留盘，下次读再试。 */
        data object Unavailable : Read
    }

    // A value in the legacy slot takes priority even if the sealed slot also has one.
    @Synchronized
    fun read(name: String): Read {
        // 先读旧明文槽：有值即采纳，并尝试密封迁移。
        val plain = runCatching { legacy.get(name) }.getOrNull()
        // Example: legacy holds "abc". If sealing succeeds, the result is Ok("abc", true) and the
        // legacy entry is dropped. If sealing fails, the result is Ok("abc", false),
        // PLAIN_FALLBACK is reported and the plaintext stays for the next read.
        if (plain != null) {
            val didSeal = sealChecked(name, plain)
            // Removal happens only after the sealed write succeeded, so the value is never missing
            // from both slots.
            if (didSeal) runCatching { legacy.remove(name) }
            else report(Event.PLAIN_FALLBACK) // 密封不成：保留明文等下次
            return Read.Ok(plain, didSeal)
        }
        // If the sealed get throws, the exception is swallowed and the result is Absent, the same
        // as an empty slot.
        val payload = runCatching { sealed.get(name) }.getOrNull()
            ?: return Read.Absent
        return try {
            // A malformed payload makes the decoder throw IllegalArgumentException, which the
            // second catch handles.
            val blob = Base64.getDecoder().decode(payload)
            Read.Ok(String(cipher.open(name, blob), Charsets.UTF_8), sealed = true)
        } catch (e: SecretGone) {
            lose(name) // 密钥已失效：密封值不可能再解开
        } catch (e: IllegalArgumentException) {
            lose(name) // Base64 损坏：同样视为丢失
        } catch (e: Exception) {
            // SecretGone and IllegalArgumentException are caught first, so this branch covers only
            // other failures, such as keystore errors.
            report(Event.READ_FAILED)
            Read.Unavailable // 留盘不擦：下次恢复后密封值仍可用
        }
    }

    /** 便利读：只给「真拿到明文」的值，其余都是 null。 */
    fun get(name: String): String? = (read(name) as? Read.Ok)?.value

    @Synchronized
    fun put(name: String, value: String?) {
        // A null or empty value deletes the name from both slots, so an empty string is never
        // stored and a later read returns Absent.
        if (value.isNullOrEmpty()) return removeOne(name)
        if (sealChecked(name, value)) {
            runCatching { legacy.remove(name) } // 旧明文槽清零
        } else {
            // 密封不成：写回旧明文槽，并删除密封槽里可能存在的陈旧密封值。
            report(Event.PLAIN_FALLBACK)
            // The fallback keeps the newest value readable. Removing the sealed entry stops an
            // older sealed value from being returned once the legacy slot is cleared.
            runCatching { legacy.put(name, value) }
            runCatching { sealed.remove(name) }
        }
    }

    @Synchronized
    fun remove(vararg names: String) = names.forEach(::removeOne)

    // Each removal is wrapped separately, so a failure in one slot still lets the other be
    // cleared.
    private fun removeOne(name: String) {
        runCatching { legacy.remove(name) }
        runCatching { sealed.remove(name) }
    }

    /** 密封值无法解开：清除密封槽、上报，返回 [Read.Lost]。 */
    private fun lose(name: String): Read {
        runCatching { sealed.remove(name) }
        report(Event.UNREADABLE)
        return Read.Lost
    }

    /**
     * 密封 + 回读校验：解开比对，字节不符或异常一律返回 false；通过后写入密封槽，
     * 返回写入是否成功。
     */
    private fun sealChecked(name: String, plain: String): Boolean {
        // Seals the value, then opens the blob straight away. takeIf returns null when the bytes
        // differ, and any exception also yields null, so both cases return false before anything
        // is written.
        val bytes = plain.toByteArray(Charsets.UTF_8)
        val blob = try {
            cipher.seal(name, bytes).takeIf { cipher.open(name, it).contentEquals(bytes) }
        } catch (e: Exception) {
            null
        } ?: return false
        // The result reflects the Boolean returned by sealed.put. An exception from put counts as
        // false.
        return runCatching {
            // java.util.Base64：API 26+。
            sealed.put(name, Base64.getEncoder().encodeToString(blob))
        }.getOrDefault(false)
    }

    // open builds the production instance. The sealed slot uses the application context's private
    // preferences file, so it is kept separate from the legacy preferences.
    companion object {
        /** 密封槽所用的 SharedPreferences 文件名。 */
        const val PREFS = "wt_secret"

        /**
         * 生产构造：Android Keystore 密封，密封值落 `wt_secret`，与明文槽分离。
         */
        fun open(
            context: Context,
            legacyPrefs: SharedPreferences,
            report: (Event) -> Unit,
        ): SecretStore = SecretStore(
            legacy = PrefsKv(legacyPrefs),
            sealed = PrefsKv(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)),
            cipher = KeystoreCipher(),
            report = report,
        )
    }
}
