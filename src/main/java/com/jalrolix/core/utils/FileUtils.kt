/*
 * Creates, finds, reads and deletes files for the SDK. Most creators join MochaSDKManager's
 * pathFolderApp with one of the folder constants, create the directories, then create or reuse a
 * file, returning null when that fails. Content and document Uris are turned into file-system
 * paths through a chain: document-provider ids, MediaStore _data lookups, Google Photos path
 * segments, and finally copying the content into external storage. Shared-storage entries are
 * inserted into MediaStore under a relative path named after the app, while the legacy variant
 * writes into a public directory and renames to avoid clashes. Other helpers measure, name and
 * copy streams, pick file-type icons, and launch a viewer Intent for a Message attachment.
 */
package com.jalrolix.core.utils

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.TextUtils
import android.webkit.MimeTypeMap
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.jalrolix.core.model.FileMedia
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.PhoneNumber
import com.jalrolix.log.Logger
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.util.TimerHelper
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import timber.log.Timber

/**
 * All members are constants or functions, so the object holds no mutable state; every effect goes
 * to the file system, the content resolver or the UI passed in.
 */
object FileUtils {
    const val PREFIX_FILE = "FILE_"
    /**
     * Prepended to every name createFileVideo builds, including names supplied by the caller.
     */
    private const val PREFIX_VIDEO_FILE = "VID_"
    /**
     * Prepended to every name createImageFile builds, including names supplied by the caller.
     */
    const val PREFIX_IMAGE_FILE = "IMG_"
    /**
     * createRecordFile adds another underscore after this prefix in its default name, giving names
     * such as AUD__<time>.aac.
     */
    private const val PREFIX_AUDIO_FILE = "AUD_"
    /**
     * Folder constants start with a slash because they are appended to a base path by plain string
     * concatenation, with no separator added.
     */
    private const val VIDEO_FOLDER = "/videos"
    const val IMAGE_FOLDER = "/images"
    const val AVATAR_FOLDER = "/avatars"
    /**
     * Nested under the avatars folder; these can be passed as the folder argument of
     * createAvatarImageFile.
     */
    const val GROUP_AVATAR = "/avatars/groups"
    const val OFFICIAL_AVATAR = "/avatars/official"
    /**
     * Holds the same string as VIDEO_FOLDER, so paths built from either constant point to the same
     * subfolder.
     */
    const val DOWNLOAD_FOLDER = "/videos"
    const val FILE_FOLDER = "/files"
    const val STICKER_FOLDER = "/stickers"
    private const val RECORD_FOLDER = "/records"
    const val ENCRYPT_FILE_FOLDER = "/encrypts"
    const val BACKUP_FOLDER = "/backup"
    const val RESTORE_FOLDER = "/restore"

    /**
     * For image, video cache file
     * @param context the context
     * @return File image cache
     */
    @Throws(IOException::class)
    fun createFileCacheImage(context: Context, fileName: String? = null): File {
        val timestamp = System.currentTimeMillis().toString()
        val cacheDir = File(context.cacheDir.absolutePath + IMAGE_FOLDER)
        // The mkdirs result is not checked; if the folder cannot be made, createTempFile throws
        // the declared IOException instead.
        if (!cacheDir.exists()) cacheDir.mkdirs()
        // createTempFile creates the file and inserts generated characters between the prefix and
        // ".jpg". Repeated calls with the same fileName therefore give distinct files. Java
        // rejects prefixes shorter than three characters with IllegalArgumentException.
        return File
            .createTempFile(fileName ?: "{$timestamp}_CacheImage", ".jpg", cacheDir)
    }

    /**
     * Create file cache
     * @param context
     * @param fileName
     * @param extension
     * @return File cache
     */
    fun createCacheFile(context: Context, fileName: String, extension: String): File {
        val root = File(context.cacheDir.absolutePath)
        if (!root.exists()) root.mkdirs()
        val f = File(root, "$fileName.$extension")
        // An existing file is returned with its contents untouched. If creation throws
        // IOException, the error is logged and the File object is still returned.
        if (!f.exists()) {
            try {
                f.createNewFile()
            } catch (e: IOException) {
                Timber.e(e)
            }

        }
        return f
    }

    /**
     * Create file cache
     * @param dir dir, exp: stickers
     * @param context context
     * @param fileName name
     * @param extension extension type
     */
    fun createCacheFile(context: Context, dir: String, fileName: String, extension: String): File {
        // dir needs a leading slash: "/stickers", "a" and "png" give <cacheDir>/stickers/a.png.
        val root = File(context.cacheDir.absolutePath + dir)
        if (!root.exists()) root.mkdirs()
        val f = File(root, "$fileName.$extension")
        if (!f.exists()) {
            try {
                f.createNewFile()
            } catch (e: IOException) {
                Timber.e(e)
            }

        }
        return f
    }

    fun getStickerFolder(context: Context, stickerId: Long): String {
        // Builds <pathFolderApp>/stickers/<id>. getZipStickerPath and createFileZipSticker both
        // build on this, so for id 12 the zip is .../stickers/12/12.zip.
        return MochaSDKManager.getInstance().pathFolderApp + "/stickers/" + stickerId
    }

    /**
     * Create File sticker zip
     * @param context the context
     * @return File saved
     */
    fun createFileZipSticker(context: Context, stickerId: Long): File? {
        val rootCacheFolder = File(FileUtils.getStickerFolder(context, stickerId))
        // Returns null when the folder is missing and cannot be created.
        if (!rootCacheFolder.exists() && !rootCacheFolder.mkdirs()) return null
        val imageName = "$stickerId.zip"
        val mediaFile = File(rootCacheFolder.absolutePath, imageName)
        // An existing zip is deleted first so the caller always gets a newly created empty file.
        // If createNewFile still reports false, the result is null.
        if (mediaFile.exists()) {
            FileUtils.deleteFile(mediaFile.absolutePath)
        }
        try {
            return if (mediaFile.createNewFile()) mediaFile else null
        } catch (e: IOException) {
            Timber.e(e)
        }
        return null
    }

    fun getZipStickerPath(context: Context, stickerId: Long): String {
        return FileUtils.getStickerFolder(context, stickerId) + "/" + stickerId + ".zip"
    }

    /**
     * Example: for "/a/b/photo.jpg", start is 5 and dot is 10, so the result is "photo", or
     * "photo.jpg" when includeExtension is set. For "/a.b/file", the dot at 2 lies before start 4,
     * so the whole last segment "file" is kept.
     */
    fun getNameFile(path: String, includeExtension: Boolean = false): String {
        val start = path.lastIndexOf("/") + 1
        val dot = path.lastIndexOf(".")
        val SUBFIX = if (includeExtension || dot < start) path.length else dot
        return path.substring(start, SUBFIX)
    }

    fun getExtension(path: String?): String? {
        if (path != null && path.isNotEmpty()) {
            val posStartSubFix = path.lastIndexOf(".")
            // Takes the text after the last dot: "a.jpg" gives "jpg". Null is returned when there
            // is no dot, or when the only dot is at index 0, as in ".nomedia".
            return if (posStartSubFix > 0) path.substring(posStartSubFix + 1) else null
        }
        return null
    }

    fun getExtensionFromMime(mimeType: String): String? {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
    }

    fun getExtensionFromUrl(url: String): String? {
        return MimeTypeMap.getFileExtensionFromUrl(url)
    }

    /**
     * Inserts an empty MediaStore image entry and returns its Uri, or null if the insert fails.
     * Bytes must then be written through the resolver using that Uri. The display name keeps its
     * extension, and the MIME type is derived from that extension.
     */
    fun createFileImagePublish(context: Context, dir: String, path: String): Uri? {
        val fileName = FileUtils.getNameFile(path, true)
        val extension = FileUtils.getExtension(path)
        // Falls back to "jpg" only when getExtension returns null.
        val ext = extension ?: "jpg"
        // Relative path inside the shared volume, e.g. dir "Pictures" gives
        // "Pictures/<applicationName>".
        val dstBucket = dir + "/" + MochaSDKManager.getInstance().applicationName

        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            put(MediaStore.Images.Media.RELATIVE_PATH, dstBucket)
            // IS_PENDING 0 makes the entry visible to other apps at once, rather than hiding it
            // until it is written.
            put(MediaStore.Images.Media.IS_PENDING, 0)
        }

        val resolver = context.contentResolver
        // "external_primary" targets the primary shared-storage volume.
        return resolver.insert(
            MediaStore.Images.Media.getContentUri("external_primary"),
            values
        )
    }

    fun createVideoFilePublish(context: Context, dir: String, path: String): Uri? {
        val fileName = FileUtils.getNameFile(path, true)
        // Uses MimeTypeMap's URL-style parsing here, unlike the image variant, which uses
        // getExtension.
        val extension = FileUtils.getExtensionFromUrl(path)
        val ext = extension ?: "mp4"
        val dstBucket = dir + "/" + MochaSDKManager.getInstance().applicationName

        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            put(MediaStore.Video.Media.MIME_TYPE, mimeType)
            put(MediaStore.Video.Media.RELATIVE_PATH, dstBucket)
            put(MediaStore.Video.Media.IS_PENDING, 0)
        }

        val resolver = context.contentResolver
        return resolver.insert(
            MediaStore.Video.Media.getContentUri("external_primary"),
            values
        )
    }

    fun createFilePublish(context: Context, dir: String, extension: String, fileName: String? = null): Uri? {
        // Without fileName, the name is the current time plus the extension, e.g. "<time>.pdf".
        // The MIME type comes from the same extension and may be null for unknown extensions.
        val  name = fileName ?: (TimerHelper.getCurrentTime().toString() + "." + extension)
        val dstBucket = dir + "/" + MochaSDKManager.getInstance().applicationName

        val values = ContentValues().apply {
            put(MediaStore.Files.FileColumns.DISPLAY_NAME, name)
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType)
            put(MediaStore.Files.FileColumns.RELATIVE_PATH, dstBucket)
            put(MediaStore.Files.FileColumns.IS_PENDING, 0)
        }

        val resolver = context.contentResolver
        return resolver.insert(
            MediaStore.Files.getContentUri("external_primary"),
            values
        )
    }

    /**
     * Writes into <public dir>/<applicationName>/<name> via the pre-scoped-storage File API. With
     * override set, an existing file is deleted; otherwise a free name is searched for. Returns
     * null when the folder or the file cannot be created.
     */
    fun createPublicFileLegacy(dir: String, name: String, override: Boolean = false): File? {
        val path = Environment.getExternalStoragePublicDirectory(dir).absolutePath + "/" + MochaSDKManager.getInstance().applicationName
        val rootCacheFolder = File(path)
        if (!rootCacheFolder.exists() && !rootCacheFolder.mkdirs()) return null

        var mediaFile = File(rootCacheFolder.absolutePath, name)
        if (mediaFile.exists()) {
            if (override) {
                mediaFile.delete()
            } else {
                var tmpName = name
                do {
                    // Each pass inserts "(1)" before the last extension: "a.jpg" becomes
                    // "a(1).jpg", then "a(1)(1).jpg", until no file exists. A name with no dot,
                    // such as "notes", becomes "notes(1)".
                    tmpName = if (tmpName.contains(".")) "${tmpName.substringBeforeLast(".")}(1).${tmpName.substringAfterLast(".")}" else "$tmpName(1)"
                    mediaFile = File(rootCacheFolder.absolutePath, tmpName)
                } while (mediaFile.exists())
            }
        }
        try {
            // createNewFile reports false if the file appeared in the meantime, which gives null.
            return if (mediaFile.createNewFile()) mediaFile else null
        } catch (e: IOException) {
            Timber.e(e)
        }
        return null
    }

    /**
     * Create the file video
     * @param context the context
     * @return File saved
     */
    fun createFileVideo(context: Context, name: String? = null, extension: String = "mp4"): File? {
        val rootCacheFolder =
            File(MochaSDKManager.getInstance().pathFolderApp + VIDEO_FOLDER)
        if (!rootCacheFolder.exists() && !rootCacheFolder.mkdirs()) return null

        // With a caller name, only the prefix is added and the extension argument is ignored, so
        // the name must carry its own extension: "clip.mov" gives VID_clip.mov.
        val videoName = if (name == null) PREFIX_VIDEO_FILE + TimerHelper.getCurrentTime() + "." + extension else PREFIX_VIDEO_FILE + name
        val mediaFile = File(rootCacheFolder.absolutePath, videoName)
        // Any existing file of that name is deleted, so each call starts from an empty file.
        if (mediaFile.exists()) mediaFile.delete()
        try {
            return if (mediaFile.createNewFile()) mediaFile else null
        } catch (e: IOException) {
            Timber.e(e)
            // Unlike the other creators, an IOException here still returns the File object instead
            // of null.
            return mediaFile
        }
    }

    /**
     * @param context the context
     * @return File saved
     */
    fun createImageFile(context: Context, name: String? = null, override: Boolean = true, extension: String = "jpg"): File? {
        val rootCacheFolder = File(MochaSDKManager.getInstance().pathFolderApp + IMAGE_FOLDER)
        if (!rootCacheFolder.exists() && !rootCacheFolder.mkdirs()) return null

        // The default name is IMG_<time>.<extension>; a caller name gets only the prefix.
        val imageName = if (name == null) PREFIX_IMAGE_FILE + TimerHelper.getCurrentTime() + "." + extension else PREFIX_IMAGE_FILE + name
        val mediaFile = File(rootCacheFolder.absolutePath, imageName)
        // With override false and an existing file, createNewFile reports false, so the method
        // returns null rather than the existing file.
        if (override && mediaFile.exists()) {
            deleteFile(mediaFile.absolutePath)
        }
        try {
            if (mediaFile.createNewFile()) return mediaFile
        } catch (e: IOException) {
            Timber.e(e)
        }
        return null
    }

    fun createAvatarImageFile(context: Context, name: String, folder: String = AVATAR_FOLDER): File? {
        val rootCacheFolder = File(MochaSDKManager.getInstance().pathFolderApp + folder)
        if (!rootCacheFolder.exists() && !rootCacheFolder.mkdirs()) return null
        val mediaFile = File(rootCacheFolder.absolutePath, "$name.jpg")
        // An existing avatar is returned as is, so a name acts as a cache key. checkAvatarLocal
        // builds the same <jid>_<lastChangeAvatar>.jpg name under AVATAR_FOLDER.
        if (mediaFile.exists()) return mediaFile
        try {
            return if (mediaFile.createNewFile()) mediaFile else null
        } catch (e: IOException) {
            Timber.e(e)
        }
        return null
    }

    /**
     * Places the file directly in the app root folder, and reuses an existing file.
     */
    fun createFile(context: Context, name: String): File? {
        val rootCacheFolder = File(MochaSDKManager.getInstance().pathFolderApp)
        if (!rootCacheFolder.exists() && !rootCacheFolder.mkdirs()) return null

        val mediaFile = File(rootCacheFolder.absolutePath, name)
        if (mediaFile.exists()) return mediaFile
        try {
            return if (mediaFile.createNewFile()) mediaFile else null
        } catch (e: IOException) {
            Timber.e(e)
        }
        return null
    }

    /**
     * @param context the context
     * @return File saved
     */
    fun createRecordFile(context: Context, extension: String = "aac", name: String? = null): File? {
        val rootCacheFolder = File(MochaSDKManager.getInstance().pathFolderApp + RECORD_FOLDER)
        if (!rootCacheFolder.exists() && !rootCacheFolder.mkdirs()) return null

        // A caller name is used unchanged, with no prefix and no extension.
        val recordName = name ?: (PREFIX_AUDIO_FILE + "_" + TimerHelper.getCurrentTime() + "." + extension)
        val mediaFile = File(rootCacheFolder.absolutePath, recordName)
        // An existing recording file is reused, not truncated.
        if (mediaFile.exists()) return mediaFile

        try {
            if (mediaFile.createNewFile()) return mediaFile
        } catch (e: IOException) {
            Timber.e(e)
        }
        return null
    }

    fun createFile(context: Context, dir: String, fileName: String): File? {
        // dir must begin with a slash, as the folder constants do.
        val rootCacheFolder = File(MochaSDKManager.getInstance().pathFolderApp + dir)
        if (!rootCacheFolder.exists() && !rootCacheFolder.mkdirs()) return null

        val mediaFile = File(rootCacheFolder.absolutePath, fileName)
        if (mediaFile.exists()) return mediaFile
        try {
            if (mediaFile.createNewFile()) return mediaFile
        } catch (e: IOException) {
            Timber.e(e)
        }
        return null
    }

    /**
     * @param filePath delete a file with filePath
     * @return true if delete success
     */
    fun deleteFile(filePath: String?): Boolean {
        // Null or blank paths give false. File.delete also gives false for a missing file or a
        // non-empty directory.
        if (filePath != null && !filePath.isBlank()) {
            val file = File(filePath)
            return file.delete()
        }
        return false
    }

    /**
     * delete a Folder
     *
     * @param fileOrDirectory the path of file or folder
     */
    fun deleteFolder(fileOrDirectory: File) {
        // Deletes depth-first, so each directory is emptied before its own delete, which only
        // succeeds on empty directories. listFiles returns null when the directory cannot be
        // listed; its children are then left in place.
        if (fileOrDirectory.isDirectory) {
            val child = fileOrDirectory.listFiles()
            if (child != null && child.isNotEmpty()) for (aChild in child) deleteFolder(aChild)
        }
        fileOrDirectory.delete()
    }

    /**
     * @param filePath exist a file with filePath
     * @return true if exist
     */
    fun existFile(filePath: String?): Boolean {
        if (filePath != null && !filePath.isBlank()) {
            val file = File(filePath)
            return file.exists()
        }
        return false
    }

    fun getFileFromUri(context: Context, uri: Uri): FileMedia {
        // The !! operators throw NullPointerException when no path or name can be resolved. Size
        // is -1 when the provider reports none.
        val file = FileMedia(
            getPath(context, uri)!!, getFileName(uri, context)!!,
            // file message type
            5
        )
        file.size = getFileSize(context, uri)
        return file
    }

    fun getFileMediaFromUri(context: Context, uri: Uri): FileMedia? {
        var path: String
        var needCopy: Boolean
        // On Android 11 and above, the Uri string itself serves as the path and needCopy is set,
        // so no direct file access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            path = uri.toString()
            needCopy = true
        } else {
            // Below Android 11, the document-id lookup is tried first, then the general getPath
            // chain; if both give null, the whole result is null.
            path = getRealPath(context, uri) ?: getPath(context, uri) ?: return null
            needCopy = false
        }

        // A null cursor or a cursor with no rows makes the result null.
        return context.contentResolver.query(uri, null, null, null, null)?.use {
            if (it.count > 0 && it.moveToFirst()) {
                val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                var name = if (nameIndex >= 0) it.getString(nameIndex) else null
                if (name == null) {
                    // Fallback name is the last segment of the Uri path, e.g. "/docs/report.pdf"
                    // gives "report.pdf", or "" when the path is null.
                    name = (uri.path ?: "")
                    val cut = name.lastIndexOf('/')
                    if (cut >= 0) {
                        name = name.substring(cut + 1)
                    }
                }
                val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                val mimeTypeIndex = it.getColumnIndex(MediaStore.Video.Media.MIME_TYPE)
                // A MIME column index above zero is read from the cursor; otherwise the resolver's
                // getType supplies the type.
                val mimeType = if (mimeTypeIndex > 0) it.getString(mimeTypeIndex) else context.contentResolver.getType(uri)
                // Size defaults to 0 when the provider has no SIZE column.
                val fileSize = if (sizeIndex >= 0) it.getLong(sizeIndex) else 0L
                FileMedia(path, name, 5).apply {
                    size = fileSize
                    this.needCopy = needCopy
                    this.mimeType = mimeType
                }
            } else null
        }
    }

    fun getRealPath(context: Context, uri: Uri?): String? {
        if (uri == null) return null
        try {
            // getDocumentId throws IllegalArgumentException for a Uri that is not a document; the
            // catch below handles that case.
            val id = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) DocumentsContract.getDocumentId(uri) else null
            if (!id.isNullOrEmpty()) {
                val divide = id.split(":")
                // Example: document id "image:42" splits into "image" and "42", so the images
                // table is queried with _id=? bound to "42".
                if (divide.isNotEmpty() && divide.size > 1) {
                    val docClassification = divide[0]
                    val contentUri: Uri = when (docClassification) {
                        "image" -> {
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        }

                        "video" -> {
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        }

                        "audio" -> {
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        }

                        else -> {
                            // Any type other than image, video or audio is looked up in the
                            // generic Files table.
                            MediaStore.Files.getContentUri("external")
                        }
                    }

                    val selection = "_id=?"
                    val selectionArgs = arrayOf(
                        divide[1]
                    )
                    return getDataColumn(context, contentUri, selection, selectionArgs)
                }
            }
        } catch (e: Exception) {
            // For a non-document Uri, the Uri itself is queried for its _data column. Any other
            // exception ends in null.
            if (e is IllegalArgumentException) {
                return getDataColumn(context, uri, null, null)
            }
        }
        return null
    }

    fun getDataColumn(context: Context, uri: Uri?, selection: String?, selectionArgs: Array<String>?): String? {
        val column = "_data"
        val projection = arrayOf(
            column
        )
        try {
            // A null uri throws at !!; that exception, like any query failure, is logged and gives
            // null.
            context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
                ?.use { cursor ->
                    if (!cursor.moveToFirst()) return null // Không tìm thấy dữ liệu
                    val columnIndex = cursor.getColumnIndexOrThrow(column)
                    val path = cursor.getString(columnIndex)
                    return when {
                        path.startsWith("content://") -> null // Không phải là đường dẫn thực
                        path.startsWith("/") || path.startsWith("file://") -> path // Đường dẫn thực
                        else -> null
                    }
                }
        } catch (e: Exception) {
            Logger.e(e)
        }

        return null
    }

    fun getFileSize(context: Context, uri: Uri?): Long {
        // -1 is the result when the query gives no row or no SIZE column. uri must be non-null or
        // the !! throws.
        var fileSize: Long = -1

        // Get the content resolver
        val cr: ContentResolver = context.contentResolver

        // Query the content resolver for the URI details
        cr.query(uri!!, null, null, null, null)?.use { cursor: Cursor ->
            // Check if the cursor contains any data
            if (cursor.moveToFirst()) {
                // Get the column index for the file size
                val sizeIndex: Int = cursor.getColumnIndex(OpenableColumns.SIZE)

                // Get the file size from the cursor
                if (sizeIndex >= 0) fileSize = cursor.getLong(sizeIndex)
            }
        }

        // Return the file size
        return fileSize
    }


    /**
     * Below KitKat, the resolver is queried directly. Any exception in the chain falls back to
     * copying the content into external storage.
     */
    @SuppressLint("NewApi")
    fun getPath(ctx: Context, uri: Uri): String? {
        return try {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getUriRealPathAboveKitkat(ctx, uri)
            } else {
                getRealPath(ctx.contentResolver, uri, null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            getFilePathFromURI(ctx, uri)
        }
    }

    /**
     * Copies the content to <external storage>/<display name> and returns that path if the file
     * exists afterwards. FileOutputStream truncates any file already at that path.
     */
    private fun getFilePathFromURI(context: Context, uri: Uri): String? {
        val fileName = getFileName(uri, context)
        if (!TextUtils.isEmpty(fileName)) {
            val storageDir = Environment.getExternalStorageDirectory()
            val file = File(storageDir.path + File.separator + fileName)
            // The name comes from the provider, so the canonical path is checked to stay inside
            // storageDir. A name such as "../x" resolves outside it, and null is returned before
            // anything is written.
            if (!isInsideDir(storageDir, file)) return null
            copy(context, uri, file)
            return if (file.exists()) file.absolutePath else null
        }
        return null
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        return try {
            // The separator is appended so a sibling such as "/sdcard2/x" does not count as inside
            // "/sdcard", and the directory itself never counts as inside.
            file.canonicalPath.startsWith(dir.canonicalPath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    fun copy(context: Context, srcUri: Uri?, dstFile: File?) {
        try {

            // A null input stream returns silently. Other failures, including a null srcUri at !!,
            // are printed and swallowed.
            val inputStream: InputStream = context.contentResolver.openInputStream(srcUri!!) ?: return
            val outputStream: OutputStream = FileOutputStream(dstFile)
            copyStream(inputStream, outputStream)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Copies in 4 KB chunks until read returns -1. Both streams are flushed and closed here on
     * success, so callers must not reuse them.
     */
    fun copyStream(inputStream: InputStream, os: OutputStream) {
        try {
            val buffer = ByteArray(4096)
            var bytesRead = 0
            while (bytesRead != -1) {
                bytesRead = inputStream.read(buffer)
                if (bytesRead != -1) {
                    os.write(buffer, 0, bytesRead)
                }
            }
            os.flush()
            inputStream.close()
            os.close()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun isGooglePhotoDoc(authority: String?): Boolean {
        return ("com.google.android.apps.photos.content" == authority)
    }

    /**
     * Resolution order: file scheme, then document Uris from the media, downloads and
     * external-storage providers, then plain content Uris. Anything unmatched returns the initial
     * empty string, not null.
     */
    private fun getUriRealPathAboveKitkat(context: Context?, uri: Uri?): String? {
        var ret: String? = ""
        if (context != null && uri != null) {
            if (isFileUri(uri)) {
                ret = uri.path
            } else if (isDocumentUri(context, uri)) {
                // Get uri related document id.
                val documentId = DocumentsContract.getDocumentId(uri)

                // Get uri authority.
                val uriAuthority = uri.authority
                if (isMediaDoc(uriAuthority)) {
                    val idArr = documentId.split(":").toTypedArray()
                    // Only ids with exactly two parts, such as "video:17", are resolved.
                    if (idArr.size == 2) {
                        // First item is document type.
                        val docType = idArr[0]

                        // Second item is document real id.
                        val realDocId = idArr[1]

                        // Get content uri by document type.
                        var mediaContentUri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        // A type other than image, video or audio keeps the images table chosen
                        // above.
                        when {
                            "image" == docType -> {
                                mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            }
                            "video" == docType -> {
                                mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            }
                            "audio" == docType -> {
                                mediaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            }
                        }

                        // Get where clause with real document id.
                        val whereClause: String = MediaStore.Images.Media._ID + " = " + realDocId
                        ret = getRealPath(context.contentResolver, mediaContentUri, whereClause)
                    }
                } else if (isDownloadDoc(uriAuthority)) {
                    // Build download uri.
                    val downloadUri =
                        Uri.parse("content://downloads/public_downloads")

                    // Append download document id at uri end.
                    val downloadUriAppendId = ContentUris.withAppendedId(downloadUri, documentId.toLong())
                    ret = getRealPath(context.contentResolver, downloadUriAppendId, null)
                } else if (isExternalStoreDoc(uriAuthority)) {
                    val idArr = documentId.split(":").toTypedArray()
                    if (idArr.size == 2) {
                        // First item is document type.
                        val type = idArr[0]

                        // Second item is document real id.
                        val realDocId = idArr[1]
                        // Only the primary volume is mapped: "primary:DCIM/a.jpg" gives <external
                        // storage>/DCIM/a.jpg. Other volumes leave the empty string.
                        if ("primary".equals(type, ignoreCase = true)) {
                            ret = Environment.getExternalStorageDirectory().toString() + "/" + realDocId
                        }
                    }
                }
            } else if (isContentUri(uri)) {
                // Google Photos Uris give their last path segment instead of a query.
                ret = if (isGooglePhotoDoc(uri.authority)) {
                    uri.lastPathSegment
                } else {
                    getRealPath(context.contentResolver, uri, null)
                }
            }
        }
        return ret
    }

    private fun isFileUri(uri: Uri?): Boolean {
        val ret = false
        if (uri != null) {
            val uriSchema = uri.scheme
            if ("file".equals(uriSchema, ignoreCase = true)) {
                return true
            }
        }
        return ret
    }

    private fun isExternalStoreDoc(uriAuthority: String?): Boolean {
        return ("com.android.externalstorage.documents" == uriAuthority)
    }

    private fun isDownloadDoc(uriAuthority: String?): Boolean {
        return ("com.android.providers.downloads.documents" == uriAuthority)
    }

    private fun isMediaDoc(uriAuthority: String?): Boolean {
        return ("com.android.providers.media.documents" == uriAuthority)
    }

    @SuppressLint("Recycle")
    private fun getRealPath(resolver: ContentResolver, uri: Uri, whereClause: String?): String {
        var ret = ""

        // Query the uri with condition.
        val cursor = resolver.query(uri, null, whereClause, null, null)
        if (cursor != null) cursor.use {
            val moveToFirst = cursor.moveToFirst()
            if (moveToFirst) {

                // Get columns name by uri type.
                var columnName = MediaStore.Images.Media.DATA
                // === compares references, so only the exact constant Uri objects match; any other
                // Uri keeps the images DATA column name.
                if (uri === MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
                    columnName = MediaStore.Images.Media.DATA
                } else if (uri === MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) {
                    columnName = MediaStore.Audio.Media.DATA
                } else if (uri === MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
                    columnName = MediaStore.Video.Media.DATA
                }

                // Get column index.
                val imageColumnIndex = cursor.getColumnIndex(columnName)

                // Get column value which is the uri related file local path.
                val fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE))
                Timber.e(fileSize.toString())
                ret = cursor.getString(imageColumnIndex)
            }
        }
        return ret
    }

    private fun isDocumentUri(ctx: Context?, uri: Uri?): Boolean {
        val ret = false
        if (ctx != null && uri != null) {
            return DocumentsContract.isDocumentUri(ctx, uri)
        }
        return ret
    }

    private fun isContentUri(uri: Uri?): Boolean {
        val ret = false
        if (uri != null) {
            val uriSchema = uri.scheme
            if ("content".equals(uriSchema, ignoreCase = true)) {
                return true
            }
        }
        return ret
    }

    fun getFileName(uri: Uri?, context: Context): String? {
        if (uri == null) return null

        var result: String? = null
        if (uri.scheme == "content") {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            result = cursor?.use {
                val nameIndex = if (it.moveToFirst()) {
                    it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                } else {
                    -1
                }
                if (nameIndex >= 0) {
                    it.getString(nameIndex)
                } else {
                    null
                }
            }
        }

        if (result == null) {
            result = uri.path
            if (result != null) {
                val cut = result.lastIndexOf('/')
                if (cut >= 0) {
                    result = result.substring(cut + 1)
                }
            }
        }

        return result
    }

    /**
     * Delete all file in app
     */
    fun deleteAllFile(context: Context) {
        // Removes the entire app folder, including images, avatars, stickers, records, backups and
        // restores. Errors are printed, not thrown.
        try {
            val file = File(
                MochaSDKManager.getInstance().pathFolderApp
            )
            if (file.exists() && file.isDirectory) {
                file.deleteRecursively()
            }
        } catch (e: AssertionError) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * content is an extension without the dot, compared case-insensitively: "PDF" picks the pdf
     * icon, and anything unlisted gets the generic icon.
     */
    fun setImageFile(imageView: AppCompatImageView, content: String) {
        when {
            content.equals("doc", ignoreCase = true) || content.equals(
                "docx",
                ignoreCase = true
            ) -> imageView.setImageResource(R.drawable.ms_ic_file_doc)
            content.equals("pdf", ignoreCase = true) -> imageView.setImageResource(R.drawable.ms_ic_file_pdf)
            content.equals("ppt", ignoreCase = true) || content.equals(
                "pptx",
                ignoreCase = true
            ) -> imageView.setImageResource(R.drawable.ms_ic_file_ppt)
            content.equals("xls", ignoreCase = true) || content.equals(
                "xlsx",
                ignoreCase = true
            ) -> imageView.setImageResource(R.drawable.ms_ic_file_xls)
            content.equals("mp3", ignoreCase = true) || content.equals(
                "wav",
                ignoreCase = true
            ) -> imageView.setImageResource(R.drawable.ms_ic_file_mp3)
            content.equals("rar", ignoreCase = true) -> imageView.setImageResource(R.drawable.ms_ic_file_rar)
            content.equals("txt", ignoreCase = true) -> imageView.setImageResource(R.drawable.ms_ic_file_txt)
            content.equals("zip", ignoreCase = true) -> imageView.setImageResource(R.drawable.ms_ic_file_zip)
            content.equals("xml", ignoreCase = true) -> imageView.setImageResource(R.drawable.ms_ic_file_xml)
            content.equals("mp4", ignoreCase = true) -> imageView.setImageResource(R.drawable.ms_ic_file_mp4)
            else -> imageView.setImageResource(R.drawable.ms_ic_file_other)
        }
    }

    fun checkAvatarLocal(phoneNumber: PhoneNumber, context: Context): Boolean {
        // Mirrors the name createAvatarImageFile gives for "<jid>_<lastChangeAvatar>", so true
        // means that avatar version is already stored.
        val fileAvatar =
            MochaSDKManager.getInstance().pathFolderApp + "/avatars" + File.separator + phoneNumber.jidNumber + "_" + phoneNumber.lastChangeAvatar + ".jpg"
        return existFile(fileAvatar)
    }

    fun openFile(fragment: Fragment, message: Message) {
        try {
            // When direction is 0 and readState is -1, originPath is parsed as a Uri and opened
            // directly, without a FileProvider.
            if (message.direction == 0) {
                if (message.readState == -1) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    val uri =
                        if (message.direction == 0) Uri.parse(message.originPath) else Uri.parse(
                            message.filePath
                        )
                    // A non-empty tagContent is used as the MIME type; otherwise the viewer infers
                    // it from the Uri.
                    if (message.tagContent.isNullOrEmpty()) {
                        intent.data = uri
                    } else {
                        intent.setDataAndType(uri, message.tagContent)
                    }
                    // The grant flags let the receiving app read the Uri.
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    fragment.startActivity(intent)
                    return
                }
            }
            // Direction 0 uses originPath, any other value uses filePath; a null path opens
            // nothing.
            val path =
                if (message.direction == 0) message.originPath else message.filePath
            if (path == null) return
            // FileProvider throws IllegalArgumentException for a path outside its configured
            // roots; the catch below logs it.
            val fileUri = FileProvider.getUriForFile(
                fragment.context!!,
                MochaSDKManager.getInstance().fileAuthor,
                File(path)
            )
            val intent = Intent(Intent.ACTION_VIEW)
            var mimeType = "*/*"
            if (path.contains(".doc") || path.contains(".docx")) {
                // Word file
                mimeType = "application/msword"
            } else if (path.contains(".pdf")) {
                // PDF file
                mimeType = "application/pdf"
            } else if (path.contains(".ppt") || path.contains(".pptx")) {
                // Powerpoint file
                mimeType = "application/vnd.ms-powerpoint"
            } else if (path.contains(".xls") || path.contains(".xlsx")) {
                // Excel file
                mimeType = "application/vnd.ms-excel"
            } else if (path.contains(".zip") || path.contains(".rar")) {
                // ZIP file
                mimeType = if (path.contains(".zip")) "application/zip" else "application/x-rar-compressed"
            } else if (path.contains(".rtf")) {
                // RTF file
                mimeType = "application/rtf"
            } else if (path.contains(".wav") || path.contains(".mp3")) {
                // WAV audio file
                mimeType = "audio/x-wav"
            } else if (path.contains(".gif")) {
                // GIF file
                mimeType = "image/gif"
            } else if (path.contains(".jpg") || path.contains(".jpeg") || path.contains(".png")) {
                // JPG file
                mimeType = "image/jpeg"
            } else if (path.contains(".txt")) {
                // Text file
                mimeType = "text/plain"
            } else if (path.contains(".3gp") || path.contains(".mpg") || path.contains(".mpeg") || path.contains(
                    ".mpe"
                ) || path.contains(".mp4") || path.contains(".avi")
            ) {
                // Video
                mimeType = "video/*"
            }
            intent.setDataAndType(fileUri, mimeType)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The Intent starts only when some activity can handle it, so a missing viewer does
            // not throw.
            if (intent.resolveActivity(fragment.context!!.packageManager) != null) {
                fragment.startActivity(intent)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }


    /**
     * Get txt content
     *
     * @param file from path
     * @return content
     */
    fun getStringContent(file: File): String? {
        // Returns null for a missing file or a read error. The file is read with the platform
        // default charset.
        val contents = StringBuilder()
        if (file.exists()) {
            try {
                //use buffering, reading one line at a time
                //FileReader always assumes default encoding is OK!
                val input = BufferedReader(FileReader(file))
                var line: String? = null //not declared within while loop

                // Every line gets "\n" appended, so a file containing "a\nb" without a final
                // newline returns "a\nb\n".
                while (null != input.readLine().also { line = it }) {
                    contents.append(line)
                    contents.append("\n")
                }
                input.close()
            } catch (ex: java.lang.Exception) {
                Timber.e(ex)
                return null
            }
            return contents.toString()
        }
        return null
    }



    fun getFilePathVideoShare(context: Context?, uri: Uri): String? {
        // An empty Uri string skips the split and goes straight to the MediaStore query.
        return if (!TextUtils.isEmpty(uri.toString())) {
            if (uri.toString().contains("/external_files/")) {
                val sharedPath: String = uri.toString()
                val externalPath = sharedPath.split("/external_files/".toRegex(), limit = 0
                ).toTypedArray()[1]
                Environment.getExternalStorageDirectory().path + "/" + externalPath
            } else {
                getRealPathVideoFromURI(context, uri)
            }
        } else {
            getRealPathVideoFromURI(context, uri)
        }
    }


    /**
     * Returns null for a null context, no row, or a read failure; the cursor is closed on every
     * path.
     */
    private fun getRealPathVideoFromURI(context: Context?, contentUri: Uri): String? {
        var result: String? = null
        val proj = arrayOf(MediaStore.Video.Media.DATA)
        if (context != null) {
            val cursor = context.contentResolver.query(contentUri, proj, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                    result = cursor.getString(columnIndex)
                } catch (e: java.lang.Exception) {
                    "getRealPathVideoFromURI: ${e.message}"
                } finally {
                    cursor.close()
                }

            } else cursor?.close()
        }
        return result
    }

    /**
     * Backup and restore files live in their own subfolders of the app root.
     */
    private fun getBackupFolder(context: Context): String {
        return MochaSDKManager.getInstance().pathFolderApp + BACKUP_FOLDER
    }

    private fun getRestoreFolder(context: Context): String {
        return MochaSDKManager.getInstance().pathFolderApp + RESTORE_FOLDER
    }

    /**
     * Create backup file for sqlite investigate
     * @param context context
     * @param fileName file name
     * @return backup file
     */
    fun createBackupFile(context: Context, fileName: String): File? {
        val rootCacheFolder = File(FileUtils.getBackupFolder(context))
        if (!rootCacheFolder.exists() && !rootCacheFolder.mkdirs()) return null
        val mediaFile = File(rootCacheFolder.absolutePath, fileName)
        // An existing file is deleted so each call yields a freshly created empty file, or null if
        // creation fails.
        if (mediaFile.exists()) FileUtils.deleteFile(mediaFile.absolutePath)
        try {
            return if (mediaFile.createNewFile()) mediaFile else null
        } catch (e: IOException) {
            Timber.e(e)
        }
        return null
    }

    /**
     * Create restore file for sqlite investigate
     * @param context context
     * @param fileName file name
     * @return restore file
     */
    fun createRestoreFile(context: Context, fileName: String): File? {
        val rootCacheFolder = File(FileUtils.getRestoreFolder(context))
        if (!rootCacheFolder.exists() && !rootCacheFolder.mkdirs()) return null
        val mediaFile = File(rootCacheFolder.absolutePath, fileName)
        // Same rule as backups: an old file is replaced by a new empty one.
        if (mediaFile.exists()) FileUtils.deleteFile(mediaFile.absolutePath)
        try {
            return if (mediaFile.createNewFile()) mediaFile else null
        } catch (e: IOException) {
            Timber.e(e)
        }
        return null
    }

    @JvmStatic
    fun getBytesFromInputStream(inputStream: InputStream): ByteArray?{
        val buffer = ByteArrayOutputStream(1024)
        try {
            val data = ByteArray(1024)
            var nRead: Int
            // Reads 1 KB chunks until -1 and appends each to the buffer.
            while (inputStream.read(data).also { nRead = it } != -1) {
                buffer.write(data, 0, nRead)
            }
            // The byte array is built before finally runs, so closing the streams afterwards does
            // not affect it.
            return buffer.toByteArray()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                inputStream.close()
                buffer.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // Reached after an IOException, including FileNotFoundException, is printed; the input
        // stream has already been closed in finally.
        return null
    }
}
