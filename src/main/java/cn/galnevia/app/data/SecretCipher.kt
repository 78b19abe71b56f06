/*
 * Defines the contract that SecretStore relies on to protect values: seal turns plaintext bytes
 * into a blob tied to a key name, and open reverses it. Both may throw the listed checked crypto
 * and keystore exceptions. open also throws SecretGone when the named key no longer exists, which
 * callers handle separately from other failures.
 */
package cn.galnevia.app.data

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** 密钥保护层：Android 实现见 [KeystoreCipher]。 */
interface SecretCipher {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * SecretStore accepts a result only if calling open with the same name returns identical
     * bytes.
     */
    fun seal(name: String, plain: ByteArray): ByteArray

    /** @throws SecretGone 这个名字的密钥已不存在 */
    @Throws(
        SecretGone::class,
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * The name must be the same one passed to seal. SecretStore treats SecretGone as permanent and
     * clears the sealed slot, but any other exception leaves the blob stored so a later read can
     * try again.
     */
    fun open(name: String, blob: ByteArray): ByteArray
}
