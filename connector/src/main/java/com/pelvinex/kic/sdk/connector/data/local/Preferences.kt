/*
 * Keeps a single process-wide wrapper around an EncryptedSharedPreferences file. Preference keys
 * are encrypted with AES256-SIV and values with AES256-GCM, under a master key from MasterKeys.
 * getInstance opens the file and sets the shared companion field that getString and putString
 * read. The class can also wipe that file and the script files stored under the app's files
 * directory.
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
        // A missing key yields an empty string, never null, so callers test for emptiness.
        return sharedPreferences.getString(key, "") ?: ""

    }

    fun putString(key: String, value: String) {
        // apply queues the write asynchronously, so the value may not be on disk when this
        // returns.
        sharedPreferences.edit().putString(key, value).apply()
    }

    /**
     * Clear application context
     * @param [context] Context
     */
    fun clearContext(context: Context) {
        ConnectorLog.v("SDK_CONNECTOR","Clearing application context for filename")
        // Clears entries first, written at once so no queued write brings the file back after the
        // delete, then removes the backing XML file so nothing remains on disk.
        sharedPreferences.edit().clear().commit()
        val sharedPreferencesFile = File("data/data/${context.packageName}/shared_prefs/" + PREF_FILE_NAME + ".xml")
        if(sharedPreferencesFile.exists()) {
            sharedPreferencesFile.delete()
        }
    }

    /**
     * Clear application context: Remove script files
     * @param [context] Context
     */
    fun cleanupScripts(context: Context) {
        //Remove \data\data\com.packagename\files\TcSdk\*.*
        File(context.filesDir.absolutePath, PREF_FILE_NAME).list()
            ?.forEach {
                // list() returns null when the directory does not exist, and ?. then skips the
                // loop.
                val file = File("${context.filesDir.absolutePath}/$PREF_FILE_NAME", it)
                if(file.exists()){
                    file.delete()
                }
            }
        // File.delete removes a directory only when it is empty, which is why its files are
        // deleted first.
        val tcSdkDir = File("${context.filesDir.absolutePath}", PREF_FILE_NAME)
        if(tcSdkDir.exists()){
            tcSdkDir.delete();
        }

        //Remove entries under \data\data\com.packagename\files whose path ends with a "scripts" component
        File(context.filesDir, "").list()
            ?.forEach {
                val file = File(context.filesDir, it)
                // Kotlin's File.endsWith compares whole path components, so an entry named
                // "scripts" matches and one named "myscripts" does not.
                if(file.endsWith("scripts")) {
                    file.deleteRecursively()
                }
            }
    }

    companion object {
        /**
         * Assigned only inside getInstance. Instances are created only there, so instance methods
         * never see this field uninitialized.
         */
        private lateinit var sharedPreferences: SharedPreferences
        private const val PREF_FILE_NAME = "TcSdk"

        @Volatile
        private var instance: Preferences? = null
        fun getInstance(context: Context): Preferences {
            // The fast path returns the existing instance without locking. Because instance is
            // volatile, a caller that sees it also sees sharedPreferences, which is assigned
            // before it.
            return instance ?: synchronized(this) {
                val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
                sharedPreferences = EncryptedSharedPreferences.create(
                    PREF_FILE_NAME,
                    masterKey,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                instance ?: Preferences(context).also { instance = it }
            }
        }
    }
}
