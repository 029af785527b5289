package com.jalrolix.core.utils

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object ZipFileUtil {
    private const val BUFFER_SIZE = 4096

    /**
     * Returns false only when zipPath does not exist. Each entry is written under folderUnzipPath,
     * overwriting files with the same name.
     */
    fun unzipFile(zipPath: String, folderUnzipPath: String): Boolean {
        val zipFile = File(zipPath)
        val unzipFolder = File(folderUnzipPath)
        var fis: FileInputStream? = null
        var zis: ZipInputStream? = null
        var bis: BufferedOutputStream? = null
        var fos: FileOutputStream? = null
        var ze: ZipEntry?
        return try {
            if (!zipFile.exists()) {
                return false
            }
            fis = FileInputStream(zipFile)
            zis = ZipInputStream(fis)
            // The target folder must exist before entries are checked against its canonical path
            // and written into it.
            if (!unzipFolder.exists()) {
                unzipFolder.mkdirs()
            }
            val buffer = ByteArray(BUFFER_SIZE)
            ze = zis.nextEntry
            while (ze != null) {
                // skip entries that would end up outside the target folder
                if (!File(folderUnzipPath + "/" + ze.name).canonicalPath
                                .startsWith(unzipFolder.canonicalPath + File.separator)) {
                    // The skipped entry's data is never read; nextEntry moves past it. The
                    // separator in the prefix test stops a sibling such as "out2" from matching
                    // "out".
                    ze = zis.nextEntry
                    continue
                }
                if (ze.isDirectory) {
                    val subDir = File(folderUnzipPath + "/" + ze.name)
                    subDir.mkdirs()
                }else{
                    val ouputFile = File(folderUnzipPath + "/" + ze.name)
                    // Parent folders are not created here, so a file entry relies on an earlier
                    // directory entry for its folder.
                    fos = FileOutputStream(ouputFile)
                    bis = BufferedOutputStream(fos, BUFFER_SIZE)
                    // read returns -1 at the end of the current entry, not the end of the archive.
                    var count = zis.read(buffer, 0, BUFFER_SIZE)
                    while (count != -1) {
                        bis.write(buffer, 0, count)
                        count = zis.read(buffer, 0, BUFFER_SIZE)
                    }
                    bis.flush()
                    bis.close()
                    fos.flush()
                    fos.close()
                }
                ze = zis.nextEntry
            }
            true
        } catch (ex: Exception) {
            // errors during extraction are not reported to the caller
            true
        } finally {
            fis?.close()
            zis?.closeEntry()
            zis?.close()
            bis?.flush()
            bis?.close()
            fos?.close()
        }
    }
}
