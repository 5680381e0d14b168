// Stand-in for androidx.security:security-crypto (not served here): names the master key alias
// that EncryptedSharedPreferences takes; no key is made.
package androidx.security.crypto

object MasterKeys {
    const val AES256_GCM_SPEC = "AES256_GCM"

    fun getOrCreate(keyGenParameterSpec: String): String = "_androidx_security_master_key_"
}
