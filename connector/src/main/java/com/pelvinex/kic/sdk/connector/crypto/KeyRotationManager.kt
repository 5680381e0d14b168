/*
 * Signs caller-supplied payloads as ES256 JWS "crypto credentials" using a device key pair held by
 * KeyStoreManager, and reads server keys and settings out of Preferences. Encrypted secrets all
 * follow one path: a Preferences string is Base64-decoded, decrypted by KeyStoreManager under an
 * alias, then read as UTF-8 text. createCryptoCredential pairs the decrypted key ID with the
 * device key pair and passes both to createJWSUsingES256. Exceptions are caught and printed, so
 * callers get null or empty strings instead of exceptions.
 */
package com.pelvinex.kic.sdk.connector.crypto

import android.content.Context
import android.util.Base64

import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSObject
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

import kotlin.text.Charsets

object KeyRotationManager {

    private val TAG = KeyRotationManager::class.java.simpleName
    private const val ALIAS_DEVICE_AUTH_KEY_PAIR = "deviceAuthKeyPair"
    private const val ALIAS_SERVER_ENC_PUB = "serverEncPub"
    private const val ALIAS_DEVICE_AUTH_PUB_KID = "deviceAuthPubKID"
    private const val PREF_DEVICE_AUTH_PUB_KID = "pref.deviceAuthPubKID"
    private const val JOSE_EXT_CRYPTO_CREDENTIAL = "JOSE+ext.crypto_credential"
    private const val PREF_SERVER_ENC_PUB = "pref.keyServerEncPub"
    private const val ALIAS_SERVER_AUTH_PUB = "serverAuthPub"
    private const val PREF_SERVER_AUTH_PUB = "pref.keyServerAuthPub"
    private const val SERVER_BASE_URL = "serverBaseUrl"
    private const val ALIAS_PREFIX = ""


    /**
     * Returns the compact JWS on success. It returns an empty string when the key ID or key pair
     * is missing, or when an exception escapes before assignment. It returns null when signing
     * fails inside createJWSUsingES256, so callers must treat both null and empty as meaning no
     * credential.
     */
    fun createCryptoCredential(applicationContext: Context, payload: String): String? {
        var jws: String? = ""
        try {
            val encKID =
                getDecryptedData(applicationContext, ALIAS_DEVICE_AUTH_PUB_KID, PREF_DEVICE_AUTH_PUB_KID)

            // A null or empty decryption result leaves the key ID empty, which then stops signing
            // below.
            val kidDeviceAuthPub =
                if (encKID != null && encKID.isNotEmpty()) String(encKID, Charsets.UTF_8) else ""

            ConnectorLog.v("TAG","Decrypted value of KID in KRM is "+encKID)

            var keyPairDeviceAuth = getDeviceAuthKeyPair(applicationContext)
            // Both the key pair and the key ID must be present, otherwise jws keeps its initial
            // empty string.
            if (keyPairDeviceAuth != null && kidDeviceAuthPub.isNotEmpty()) {
                jws = createJWSUsingES256(
                    payload, keyPairDeviceAuth,
                    kidDeviceAuthPub, JOSE_EXT_CRYPTO_CREDENTIAL
                )
            }
            // The signed credential itself is not logged
            ConnectorLog.v(TAG, "JWS created: ${!jws.isNullOrEmpty()}")
        } catch (ex: Exception) {

            ex.printStackTrace()
        }
        return jws
    }

    private fun createJWSUsingES256(
        payload: String,
        keyPair: KeyPair,
        kidDeviceAuthPub: String,
        joseType: String
    ): String? {
        // The header carries alg ES256, the device key ID as kid and joseType as typ. It is built
        // outside the try, so failures here reach the caller's catch instead of returning null.
        val jwsHeader = JWSHeader.Builder(JWSAlgorithm.ES256).keyID(kidDeviceAuthPub).type(JOSEObjectType(joseType)).build()
        val jwsObject = JWSObject(jwsHeader, Payload(payload))
        try {
            // The public key must be an ECPublicKey on P-256. Otherwise the cast or builder
            // throws, and the catch below returns null.
            val ecKey =  ECKey.Builder(Curve.P_256, keyPair.public as ECPublicKey).privateKey(keyPair.private).build()
            val signer = ECDSASigner(ecKey)
            jwsObject.sign(signer)
            // Serializes to the compact form of three Base64URL parts, header.payload.signature,
            // joined by dots.
            return  jwsObject.serialize()
        }catch (ex: Exception) {
            ex.printStackTrace()
            return  null
        }
    }





    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun getDeviceAuthKeyPair(context: Context): KeyPair? {
        ConnectorLog.v(TAG, "getDeviceAuthKeyPair()")
        val keyStoreManager = KeyStoreManager.getInstance(context)
        return keyStoreManager.getAndroidKeyStoreKeyPair(ALIAS_DEVICE_AUTH_KEY_PAIR)
    }

    /**
     * Any exception from reading, decoding or decrypting is printed and turns into null. A missing
     * value and an undecryptable one therefore look the same to callers.
     */
    private fun getDecryptedData(context: Context, alias: String, prefKey: String): ByteArray? {

        var decryptedValue: ByteArray? = null
        try {
            // Preferences.getString returns an empty string for an unset key, so an absent value
            // reaches Base64.decode as empty input.
            val value = Preferences.getInstance(context).getString(context, prefKey)
            decryptedValue = KeyStoreManager.getInstance(context)
                .decrypt(context, Base64.decode(value, Base64.DEFAULT), ALIAS_PREFIX + alias)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return decryptedValue
    }

    /**
     * Yields the decrypted server encryption key as UTF-8 text, or an empty string when it is
     * absent or cannot be decrypted.
     */
    private fun getServerEncPub(applicationContext: Context): String {
        var serverEncPub = ""
        ConnectorLog.v(TAG, "getServerEncPub()")
        val encServerEncPub = getDecryptedData(applicationContext, ALIAS_SERVER_ENC_PUB, PREF_SERVER_ENC_PUB)
        serverEncPub =
            if (encServerEncPub != null && encServerEncPub.isNotEmpty()) String(encServerEncPub, Charsets.UTF_8) else ""
        return serverEncPub

    }

    /**
     * Public entry point for the server encryption key.
     */
    fun getServerEncCerts(context: Context): String {
        return getServerEncPub(context);
    }

    fun getServerAuthCerts(context: Context): String {
        return getServerAuthPub(context);
    }

    /**
     * These settings are read directly from Preferences without key store decryption, and return
     * an empty string when unset.
     */
    fun getServerBaseUrl(context: Context): String {
        return Preferences.getInstance(context).getString(context, SERVER_BASE_URL)
    }

    fun getVacDeviceId(context: Context): String {
        return Preferences.getInstance(context).getString(context,"vacDeviceId")
    }

    fun getServerNameSpace(context: Context): String {
        return Preferences.getInstance(context).getString(context,"serverNameSpace")
    }

    /**
     * Same decrypt-then-UTF-8 path as getServerEncPub, applied to the server authentication key
     * under its own alias and preference key.
     */
    private fun getServerAuthPub(applicationContext: Context): String {
        var serverAuthPub = ""
        ConnectorLog.v(TAG, "getServerAuthPub()")
        val encServerAuthPub = getDecryptedData(applicationContext, ALIAS_SERVER_AUTH_PUB, PREF_SERVER_AUTH_PUB)
        serverAuthPub =
            if (encServerAuthPub != null && encServerAuthPub.isNotEmpty()) String(encServerAuthPub, Charsets.UTF_8) else ""
        return serverAuthPub

    }

}
