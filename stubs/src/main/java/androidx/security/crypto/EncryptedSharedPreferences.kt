// Stand-in for androidx.security:security-crypto (not served here): stores in the app's
// SharedPreferences file of the given name, not encrypted.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences

object EncryptedSharedPreferences {
    enum class PrefKeyEncryptionScheme { AES256_SIV }

    enum class PrefValueEncryptionScheme { AES256_GCM }

    /**
     * The alias and both schemes are ignored.
     */
    fun create(
        fileName: String,
        masterKeyAlias: String,
        context: Context,
        prefKeyEncryptionScheme: PrefKeyEncryptionScheme,
        prefValueEncryptionScheme: PrefValueEncryptionScheme
    ): SharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
}
