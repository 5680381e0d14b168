package com.pelvinex.kic.sdk.connector.crypto

import android.content.Context
import java.security.KeyPair
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Reads the keys that enrollment left in the Android KeyStore: the device's auth key pair, and
 * the AES keys that protect the values stored in [com.pelvinex.kic.sdk.connector.data.local.Preferences]
 * (each value is its 12-byte GCM IV followed by the cipher text).
 */
class KeyStoreManager private constructor() {
    /**
     * load(null) is how the Android KeyStore is opened; lazy defers it until the first key lookup.
     */
    private val keyStore: KeyStore by lazy { KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) } }

    fun getAndroidKeyStoreKeyPair(alias: String): KeyPair? {
        // A missing alias, or an alias that holds a secret key rather than a key pair, gives null
        // instead of throwing.
        val entry = keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry ?: return null
        return KeyPair(entry.certificate.publicKey, entry.privateKey)
    }

    fun decrypt(context: Context, data: ByteArray, alias: String): ByteArray? {
        val key = keyStore.getKey(alias, null) as? SecretKey ?: return null
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // data must hold at least the 12 IV bytes and the 16-byte tag. For a 40-byte value, bytes
        // 0–11 are the IV and the remaining 28 decrypt to 12 plain bytes.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, data, 0, GCM_IV_BYTES))
        // A tag mismatch throws AEADBadTagException here; it does not return null.
        return cipher.doFinal(data, GCM_IV_BYTES, data.size - GCM_IV_BYTES)
    }

    companion object {
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_IV_BYTES = 12
        private const val GCM_TAG_BITS = 128

        @Volatile
        private var instance: KeyStoreManager? = null

        fun getInstance(context: Context): KeyStoreManager =
            instance ?: synchronized(this) { instance ?: KeyStoreManager().also { instance = it } }
    }
}
