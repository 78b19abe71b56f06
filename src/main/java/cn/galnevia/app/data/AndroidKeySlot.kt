package cn.galnevia.app.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * [KeySlot] backed by symmetric AES-256 keys held in the Android keystore.
 * The key is stored under [alias] and is not bound to user authentication.
 */
class AndroidKeySlot(private val alias: String) : KeySlot {

    /**
     * A fresh handle is loaded on every call; load(null) must run before any entry can be read.
     */
    private fun keyStore(): KeyStore =
        KeyStore.getInstance(PROVIDER).apply { load(null) }

    /**
     * Null when nothing is stored under alias or the entry is not a SecretKey.
     */
    override fun load(): SecretKey? =
        keyStore().getKey(alias, null) as? SecretKey

    override fun delete() {
        keyStore().deleteEntry(alias)
    }

    override fun generate(): SecretKey {
        val kg = KeyGenerator.getInstance("AES", PROVIDER)
        kg.init(
            KeyGenParameterSpec.Builder(
                alias,
                // Symmetric GCM key used both to seal and to open data.
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        // Generating under an existing alias replaces the stored key.
        return kg.generateKey()
    }

    private companion object {
        const val PROVIDER = "AndroidKeyStore"
    }
}
