/*
 * Encrypts and decrypts named byte blobs with one secret key from a KeySlot, cached after its
 * first load or generation; seal creates the key on demand, while open only reads it and turns a
 * missing or invalidated key into SecretGone.
 */
package cn.galnevia.app.data

import android.security.keystore.KeyPermanentlyInvalidatedException
import java.security.UnrecoverableKeyException
import javax.crypto.SecretKey

/**
 * 用 [KeySlot] 中的主密钥把明文加/解密成信封字节；解密时密钥缺失或已失效抛 [SecretGone]。
 */
class KeystoreCipher(
    private val slot: KeySlot = AndroidKeySlot(ALIAS),
) : SecretCipher {

    /**
     * Shared by both synchronized entry points; drop clears it so the next seal reloads or
     * regenerates the key.
     */
    private var cached: SecretKey? = null

    @Synchronized
    override fun seal(name: String, plain: ByteArray): ByteArray = try {
        GcmBlob.seal(key(create = true)!!, name, plain)
    } catch (e: KeyPermanentlyInvalidatedException) {
        // 密钥已失效：丢弃旧密钥，下次加密时重新生成。
        drop(); throw e
    }

    @Synchronized
    override fun open(name: String, blob: ByteArray): ByteArray {
        val k = key(create = false) ?: throw SecretGone("key_missing")
        return try {
            GcmBlob.open(k, name, blob)
        } catch (e: KeyPermanentlyInvalidatedException) { drop(); throw SecretGone("invalidated") }
    }

    /** 同步取密钥：create 为 true 时缺失即生成；否则只读，不存在返回 null。 */
    private fun key(create: Boolean): SecretKey? {
        cached?.let { return it }
        val k = try { slot.load() }
        catch (e: UnrecoverableKeyException) {
            // When creating, an unrecoverable key is deleted and then replaced by a fresh one
            // below; when only reading, the exception propagates.
            if (create) { runCatching { slot.delete() }; null } else throw e   // 只读时不删钥
        }
        k?.let { cached = it; return it }
        if (!create) return null
        return slot.generate().also { cached = it }
    }

    private fun drop() { cached = null; runCatching { slot.delete() } }

    companion object {
        const val ALIAS = "wt_secret_v1"
    }
}
