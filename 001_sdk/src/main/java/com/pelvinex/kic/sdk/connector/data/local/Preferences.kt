/*
 * Keeps one process-wide wrapper around an encrypted preferences file, reads strings from it, and
 * wipes stored data and files. getInstance opens the file and stores it in the companion, so
 * getString and clearContext only work through an instance it returned. cleanupScripts works only
 * on files under filesDir and leaves preferences untouched.
 */
package com.pelvinex.kic.sdk.connector.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.io.File

class Preferences private constructor(context: Context) {
    companion object {
        private const val prefFileName = "TcSdk"
        /**
         * This is assigned only inside getInstance's synchronized block, and getString and
         * clearContext read it.
         */
        private lateinit var sharedPreferences: SharedPreferences

        @Volatile
        private var instance: Preferences? = null

        fun getInstance(context: Context): Preferences {
            // The volatile read skips locking once an instance exists, and the inner null check
            // keeps a thread that waited on the lock from creating a second instance.
            return instance ?: synchronized(this) {
                // The encrypted preferences are (re)opened on every call that finds no instance yet
                sharedPreferences = EncryptedSharedPreferences.create(
                    prefFileName,
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                instance ?: Preferences(context).also { instance = it }
            }
        }
    }

    fun getString(context: Context, key: String): String {
        // A missing key and a stored empty string both come back as "".
        return sharedPreferences.getString(key, "") ?: ""
    }

    fun clearContext(context: Context) {
        sharedPreferences.edit().clear().apply()
        // Remove the backing preferences file as well
        val file = File("data/data/" + context.packageName + "/shared_prefs/TcSdk.xml")
        if (file.exists()) {
            file.delete()
        }
    }

    fun cleanupScripts(context: Context) {
        // File.delete removes only files and empty directories, so the folder's direct entries go
        // first, before the folder itself is removed below.
        val entries = File(context.filesDir.absolutePath, prefFileName).list()
        if (entries != null) {
            for (entry in entries) {
                val file = File(context.filesDir.absolutePath + "/TcSdk", entry)
                if (file.exists()) {
                    file.delete()
                }
            }
        }

        val directory = File(context.filesDir.absolutePath, prefFileName)
        if (directory.exists()) {
            directory.delete()
        }

        // Only the top level of filesDir is scanned, and each match is removed with all its
        // contents.
        val children = File(context.filesDir, "").list()
        if (children != null) {
            for (child in children) {
                val file = File(context.filesDir, child)
                // Path-component match: deletes entries whose last name segment is "scripts"
                if (file.endsWith("scripts")) {
                    file.deleteRecursively()
                }
            }
        }
    }
}
