/*
 * Stores SDK settings in an encrypted shared-preferences file named TcSdk and removes SDK data
 * from app storage. getInstance must run before getString or clearContext, because it fills the
 * companion's lateinit sharedPreferences, which they read and which throws if unset. The instance
 * is built under a lock with a second null test on the volatile field. cleanupScripts works only
 * on the app's files directory.
 */
package com.pelvinex.kic.sdk.connector.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.pelvinex.kic.sdk.connector.utils.ConnectorLog
import java.io.File

class Preferences private constructor(context: Context) {

    fun getString(context: Context, key: String): String {
        // A missing key gives an empty string, never null.
        return sharedPreferences.getString(key, "").orEmpty()
    }

    fun clearContext(context: Context) {
        ConnectorLog.v("SDK_CONNECTOR", "Clearing application context for filename")

        sharedPreferences.edit().clear().apply()

        val prefsFile = File("data/data/" + context.packageName + "/shared_prefs/" + PREF_FILE_NAME + ".xml")


        if (prefsFile.exists())
            prefsFile.delete()
    }

    fun cleanupScripts(context: Context) {
        // Each entry of filesDir/TcSdk is deleted first so the folder is empty when removed below,
        // since File.delete does not remove a non-empty folder.
        File(context.filesDir.absolutePath, "TcSdk").list()?.forEach {
            val scriptFile = File("${context.filesDir.absolutePath}/TcSdk", it)
            if (scriptFile.exists()) {
                scriptFile.delete()
            }

        }

        var scriptsDir = File(context.filesDir.absolutePath, "TcSdk")
        if(scriptsDir.exists()) {
            scriptsDir.delete()
        }

        File(context.filesDir, "").list()?.forEach {
            val entry = File(context.filesDir, it)
            // endsWith compares whole path parts, so only an entry named exactly scripts matches,
            // and its whole tree is removed.
            if (entry.endsWith("scripts")) {
                entry.deleteRecursively()
            }
        }
    }

    companion object {
        private const val PREF_FILE_NAME = "TcSdk"

        @Volatile
        private var instance: Preferences? = null

        private lateinit var sharedPreferences: SharedPreferences

        fun getInstance(context: Context): Preferences {
            return instance ?: synchronized(this) {
                val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

                this.sharedPreferences = EncryptedSharedPreferences.create(
                    PREF_FILE_NAME, masterKey, context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                instance ?: Preferences(context).also { instance = it }
            }

        }
    }
}
