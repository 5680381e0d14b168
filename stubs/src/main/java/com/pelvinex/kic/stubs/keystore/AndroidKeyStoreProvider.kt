// Stand-in for Android's keystore ("AndroidKeyStore"), which belongs to the device and which
// Robolectric lacks: a java.security Provider of that name whose KeyStore keeps, in memory for the
// whole process as a device keeps them, the secret-key and private-key entries set on it
// (setKeyEntry with no password). No secure hardware, no persistence. The host's part registers it
// (Security.addProvider); the library never does.
package com.pelvinex.kic.stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SignatureException
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for Android's keystore") {
    init {
        putService(object : Service(this, "KeyStore", NAME, AndroidKeyStoreSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AndroidKeyStoreSpi()
        })
    }

    companion object {
        const val NAME = "AndroidKeyStore"
    }
}

/** What a private-key entry needs beside its key: a certificate that carries the public key, unsigned. */
class PublicKeyCertificate(private val key: PublicKey) : Certificate("PublicKey") {
    override fun getPublicKey(): PublicKey = key

    override fun getEncoded(): ByteArray = key.encoded

    override fun verify(key: PublicKey) = throw SignatureException("not signed")

    override fun verify(key: PublicKey, sigProvider: String) = throw SignatureException("not signed")

    override fun toString() = "PublicKeyCertificate(${key.algorithm})"
}

class AndroidKeyStoreSpi : KeyStoreSpi() {
    private class Entry(val key: Key, val chain: Array<Certificate>?, val created: Date = Date())

    // Like Android's keystore, entries are handed out without a password.
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
        val entry = entries[alias] ?: return null
        return if (entry.chain == null) KeyStore.SecretKeyEntry(entry.key as SecretKey)
        else KeyStore.PrivateKeyEntry(entry.key as PrivateKey, entry.chain)
    }

    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain?.clone()

    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.firstOrNull()

    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created

    /**
     * A password is ignored here; Android's keystore rejects a non-empty one.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        entries[alias] = Entry(key, chain?.let { arrayOf(*it) })
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("encoded keys are not kept")

    /**
     * Throws in this stub; Android's keystore keeps a trusted certificate entry under the alias.
     */
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("certificate entries are not kept")

    override fun engineDeleteEntry(alias: String) {
        entries.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)

    override fun engineSize() = entries.size

    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String) = false

    override fun engineGetCertificateAlias(cert: Certificate): String? =
        entries.entries.firstOrNull { it.value.chain?.firstOrNull() == cert }?.key

    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("kept in memory only")

    /**
     * A stream is ignored here; Android's keystore throws when given one.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

    private companion object {
        val entries = ConcurrentHashMap<String, Entry>()
    }
}
