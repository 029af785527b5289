/*
 * Copies a file to another path and streams a file into a content URI. copyFile creates the
 * destination's parent folders and the file itself, then moves the bytes through FileChannels and
 * reports failure as false. saveFileToGallery copies through a 1 KB buffer into a stream opened by
 * the ContentResolver and lets I/O exceptions reach the caller.
 */
package com.jalrolix.core.utils

import android.content.Context
import android.net.Uri
import timber.log.Timber
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel

object FileIOHelper {
    fun copyFile(sourceFile: File, destFile: File): Boolean {
        // Failing to create the folders or the file does not stop the copy; the failure shows up
        // when the output stream cannot be opened, which returns false.
        destFile.parentFile?.let { folder->
            if (!folder.exists()) {
                folder.mkdirs()
            }
        }
        if (!destFile.exists()) {
            try {
                destFile.createNewFile()
            } catch (e: IOException) {
                Timber.e(e)
            }

        }
        var source: FileChannel? = null
        var destination: FileChannel? = null

        try {
            source = FileInputStream(sourceFile).channel
            destination = FileOutputStream(destFile).channel
            // Writes the source's contents from position 0 of the destination, which
            // FileOutputStream has already opened truncated.
            destination.transferFrom(source, 0, source.size())
            return true
        } catch (e: Exception) {
            Timber.e(e)
            return false
        } finally {
            // Both channels are closed whether or not the transfer succeeded.
            source?.close()
            destination?.close()
        }

    }

    @Throws(NoSuchFileException::class, FileNotFoundException::class, IOException::class)
    fun saveFileToGallery(context: Context, path: String, uriDes: Uri): Boolean {
        FileInputStream(File(path)).use { inputStream ->
            val outputStream = context.contentResolver.openOutputStream(uriDes)
            // If the resolver returns no stream for uriDes, the method returns false without
            // writing anything.
            if (outputStream != null) {
                outputStream.use {
                    var count: Int
                    val buffer = ByteArray(1024)
                    // The loop stops when read returns -1 at end of file, and each pass writes
                    // only the count bytes actually read.
                    while ((inputStream.read(buffer)).also { count = it } > 0)
                        outputStream.write(buffer, 0, count)
                }
                return true
            }
            return false
        }
    }

    fun moveFile(sourcePath: String, desPath: String): Boolean {
        return false
    }
}
