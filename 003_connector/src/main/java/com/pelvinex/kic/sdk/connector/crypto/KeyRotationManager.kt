/*
 * Signs payloads as ES256 JWS credentials with the device's key pair from the Android key store,
 * and reads stored server public keys, base URL and device id. Secret values sit in Preferences as
 * Base64 ciphertext and are decrypted with the key store entry of a matching alias, so each ALIAS_
 * constant must pair with its PREF_ key. createCryptoCredential decrypts the key ID, loads the key
 * pair, then signs. Decryption and signing errors are caught and surface as empty strings or null.
 */
package com.pelvinex.kic.sdk.connector.crypto

import android.content.Context
import android.util.Base64

import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.JWSSigner
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.pelvinex.kic.sdk.connector.data.local.Preferences
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog

import java.security.KeyPair
import java.security.NoSuchAlgorithmException
import java.security.interfaces.ECPublicKey
import java.security.spec.InvalidKeySpecException

object KeyRotationManager {

    private val TAG = KeyRotationManager::class.java.simpleName

    // Alias for server's base URL.
    private const val SERVER_BASE_URL = "serverBaseUrl"

    // Prefix for the key store aliases.
    private const val ALIAS_PREFIX = ""

    private const val ALIAS_DEVICE_AUTH_KEY_PAIR = ALIAS_PREFIX + "deviceAuthKeyPair"
    private const val ALIAS_SERVER_ENC_PUB = ALIAS_PREFIX + "serverEncPub"
    private const val ALIAS_SERVER_AUTH_PUB = ALIAS_PREFIX + "serverAuthPub"
    /**
     * Each PREF_ key names the preference holding Base64 ciphertext that only decrypts with the
     * key under the matching ALIAS_ constant.
     */
    private const val PREF_SERVER_ENC_PUB = "pref.keyServerEncPub"
    private const val PREF_SERVER_AUTH_PUB = "pref.keyServerAuthPub"

    private const val ALIAS_DEVICE_AUTH_PUB_KID = ALIAS_PREFIX + "deviceAuthPubKID"
    private const val PREF_DEVICE_AUTH_PUB_KID = "pref.deviceAuthPubKID"

    /**
     * Becomes the JWS "typ" header of every credential built here.
     */
    private const val JOSE_EXT_CRYPTO_CREDENTIAL = "JOSE+ext.crypto_credential"

    /**
     * Returns "" when the key ID is missing, the key pair is null or an exception occurs, null
     * when signing fails, and otherwise a compact JWS.
     */
    fun createCryptoCredential(applicationContext: Context, payload: String): String? {
        var jws: String? = ""
        try {
            val deviceAuthPubKID = getDecryptedData(applicationContext, ALIAS_DEVICE_AUTH_PUB_KID, PREF_DEVICE_AUTH_PUB_KID)
            // Decrypted bytes become text in the platform default charset. A null or empty result
            // maps to "".
            val deviceAuthPublicKID = if (deviceAuthPubKID != null && deviceAuthPubKID.isNotEmpty()) String(deviceAuthPubKID) else ""
            ConnectorLog.v("TAG", "Decrypted value of KID in KRM is $deviceAuthPubKID")
            val deviceAuthKeyPair = getDeviceAuthKeyPair(applicationContext)
            // Both are required because the header must name the signing key, so no unsigned or
            // unnamed token is produced.
            if (deviceAuthKeyPair != null && deviceAuthPublicKID.isNotEmpty()) {
                jws = createJWSUsingES256(payload, deviceAuthKeyPair, deviceAuthPublicKID, JOSE_EXT_CRYPTO_CREDENTIAL)
            }
            ConnectorLog.v(TAG, "JWS created: ${!jws.isNullOrEmpty()}")
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return jws
    }

    fun getServerEncCerts(context: Context): String {
        return getServerEncPub(context)
    }

    fun getServerAuthCerts(context: Context): String {
        return getServerAuthPub(context)
    }

    fun getServerBaseUrl(context: Context): String {
        // Plain preference read, not encrypted like the server keys.
        return Preferences.getInstance(context).getString(context, SERVER_BASE_URL)
    }

    fun getVacDeviceId(context: Context): String {
        return Preferences.getInstance(context).getString(context, "vacDeviceId")
    }

    // Creates a JWS signed with the given key pair's private key; kidDeviceAuthPub is embedded as the KID in the JWS header.
    private fun createJWSUsingES256(payload: String, keyPair: KeyPair, kidDeviceAuthPub: String, JOSEType: String): String? {
        // Creates a new JWS object
        val jwsObject = JWSObject(
            JWSHeader.Builder(JWSAlgorithm.ES256)
                .keyID(kidDeviceAuthPub)
                .type(JOSEObjectType(JOSEType))
                .build(),
            Payload(payload)
        )

        // The public key is cast to ECPublicKey. A non-EC key throws here, and the catch below
        // turns it into null.
        return try {
            // Creates a signer
            val ecKey = ECKey.Builder(Curve.P_256, keyPair.public as ECPublicKey)
                .privateKey(keyPair.private)
                .build()
            val signer: JWSSigner = ECDSASigner(ecKey)
            jwsObject.sign(signer)
            // Compact serialization is header.payload.signature, each part Base64URL-encoded.
            jwsObject.serialize()
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun getDeviceAuthKeyPair(context: Context): KeyPair? {
        ConnectorLog.v(TAG, "getDeviceAuthKeyPair()")
        // The key pair comes straight from the key store under a fixed alias and may be null if
        // none was stored.
        return KeyStoreManager.getInstance(context).getAndroidKeyStoreKeyPair(ALIAS_DEVICE_AUTH_KEY_PAIR)
    }

    private fun getDecryptedData(context: Context, alias: String, prefKey: String): ByteArray? {
        var decryptedValue: ByteArray? = null
        try {
            val data = Preferences.getInstance(context).getString(context, prefKey)
            // If the preference is absent, is not valid Base64 or fails to decrypt under this
            // alias, the exception is caught and null is returned.
            decryptedValue = KeyStoreManager.getInstance(context).decrypt(context, Base64.decode(data, Base64.DEFAULT), alias)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return decryptedValue
    }

    // Read-only method.
    private fun getServerEncPub(applicationContext: Context): String {
        ConnectorLog.v(TAG, "getServerEncPub()")
        val serverEncPub = getDecryptedData(applicationContext, ALIAS_SERVER_ENC_PUB, PREF_SERVER_ENC_PUB)
        // Returns "" both when nothing is stored and when decryption failed, so callers cannot
        // tell these apart.
        return if (serverEncPub != null && serverEncPub.isNotEmpty()) String(serverEncPub) else ""
    }

    // Read-only method.
    private fun getServerAuthPub(applicationContext: Context): String {
        ConnectorLog.v(TAG, "getServerAuthPub()")
        val serverAuthPub = getDecryptedData(applicationContext, ALIAS_SERVER_AUTH_PUB, PREF_SERVER_AUTH_PUB)
        // Same decrypt-and-convert path as getServerEncPub, only with the auth alias and
        // preference key.
        return if (serverAuthPub != null && serverAuthPub.isNotEmpty()) String(serverAuthPub) else ""
    }
}
