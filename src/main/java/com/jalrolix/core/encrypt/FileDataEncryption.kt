/*
 * Stores strings encrypted in the "encrypts" folder under the app's files directory and reads them
 * back. writeData passes the text through AESEncryption.encrypt and writes the Base64 result to
 * the named file. readData joins the file's lines and hands them to AESEncryption.decrypt. Errors
 * are logged with Timber, and a failed or missing read returns null.
 */
package com.jalrolix.core.encrypt

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import timber.log.Timber

object FileDataEncryption {
    fun writeData(context: Context, data: String, fileName: String) {
        try {
            val dataEncrypt = AESEncryption.encrypt(data)
            val directoryEncrypt = File(context.filesDir?.absolutePath + "/encrypts")
            if (!directoryEncrypt.exists()) {
                // mkdirs also creates any missing parent folders.
                directoryEncrypt.mkdirs()
            }
            val file = File(directoryEncrypt.absolutePath, fileName)
            if (!file.exists()) {
                try {
                    file.createNewFile()
                } catch (e: IOException) {
                    Timber.e(e)
                }
            }
            // FileOutputStream truncates an existing file, so each write replaces the earlier
            // content under that name.
            FileOutputStream(file).use { fos ->
                fos.write(dataEncrypt?.toByteArray())
                fos.flush()
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    fun readData(context: Context, fileName: String): String? {
        val file = File(context.filesDir?.absolutePath + "/encrypts", fileName)
        if (file.exists()) {
            try {
                val br = BufferedReader(FileReader(file))
                var line: String?
                val sb = StringBuilder()

                // Every line, the last included, gets a trailing newline; these are line breaks
                // inside Base64 text, which the decoder skips.
                while (br.readLine().also { line = it } != null) {
                    sb.append(line)
                    sb.append("\n")
                }
                br.close()
                return AESEncryption.decrypt(sb.toString())

            } catch (e: Exception) {
                Timber.e(e)
            }
        }

        return null
    }
}
