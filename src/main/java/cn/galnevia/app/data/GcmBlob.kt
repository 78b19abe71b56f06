/*
 * Encrypts and decrypts byte arrays with AES-GCM and stores the cipher-chosen IV in front of the
 * output. The slot name is bound as AAD, so open() fails unless it gets the same key and name that
 * seal() used.
 */
package cn.galnevia.app.data

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * GCM 信封。
 * 自包含 blob = [12 字节 IV/nonce][GCM 密文 + 16 字节 tag]，最短 28 字节，
 * AAD 绑定为调用方传入的槽位名。
 */
object GcmBlob {
    const val IV_LEN = 12
    const val TAG_BITS = 128
    const val TRANSFORM = "AES/GCM/NoPadding"

    fun seal(key: SecretKey, name: String, plain: ByteArray): ByteArray {
        val c = Cipher.getInstance(TRANSFORM)
        c.init(Cipher.ENCRYPT_MODE, key)
        c.updateAAD(name.toByteArray(Charsets.UTF_8))
        val iv: ByteArray? = c.iv
        // The cipher picks a random IV on init. A missing IV or one that is not 12 bytes throws
        // IllegalStateException.
        check(iv != null && iv.size == IV_LEN) { "iv" }
        return iv + c.doFinal(plain)
    }

    @Throws(SecretGone::class)
    fun open(key: SecretKey, name: String, blob: ByteArray): ByteArray {
        // 12 IV bytes + 128/8 tag bytes = 28, so shorter input cannot hold a tag.
        if (blob.size < IV_LEN + TAG_BITS / 8) throw SecretGone("short")
        val c = Cipher.getInstance(TRANSFORM)
        try {
            c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, blob, 0, IV_LEN))
            c.updateAAD(name.toByteArray(Charsets.UTF_8))
            return c.doFinal(blob, IV_LEN, blob.size - IV_LEN)
        } catch (e: AEADBadTagException) {
            throw SecretGone("bad_tag")
        }
    }
}
