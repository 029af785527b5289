/*
 * Reads photo and video metadata from the platform MediaStore through the content resolver and
 * groups it into Album objects. getAllFileMedia walks image and video rows newest first and builds
 * one FileMedia per row. It adds each one both to its folder's album, kept in a name-keyed map,
 * and to a combined list that becomes a leading album. getAllAlbum runs a lighter query that
 * returns only id and folder-name pairs. One shared instance is handed out by getInstance.
 */
package com.jalrolix.mochasdknew.data.local

import android.annotation.SuppressLint
import android.content.Context
import android.provider.MediaStore
import com.jalrolix.core.model.FileMedia
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.Album

class MediaDataLocalSourceImp(private val context: Context) : MediaDataLocalSource {

    private val contentResolver = context.contentResolver

    companion object {
        /**
         * The suppression is needed because this static field holds the instance together with the
         * Context passed by the first caller.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: MediaDataLocalSourceImp? = null

        fun getInstance(context: Context) = instance ?: synchronized(this) {
            instance
                ?: MediaDataLocalSourceImp(context).also { instance = it }
        }
    }


    override fun getAllVideo() {
    }

    override fun getAllAlbum(): List<Album> {
        val albums = ArrayList<Album>()
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            "DISTINCT ${MediaStore.Images.Media.BUCKET_DISPLAY_NAME}"
        )
        // The !! turns a null cursor from the provider into a NullPointerException.
        val cursor = contentResolver
            .query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                "album desc"
            )!!
        // The finally block closes the cursor even if reading a row throws.
        try {
            while (cursor.moveToNext()) {
                albums.add(Album(cursor.getLong(0), cursor.getString(1)))
            }
        } finally {
            cursor.close()
        }
        return albums
    }

    override fun getAllFileMedia(): ArrayList<Album> {
        val map = HashMap<String, Album>()
        val listMedia = ArrayList<FileMedia>()
        val projection = arrayOf(
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.DURATION,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.ORIENTATION
        )
        // Limits rows to images and videos; other entries in the files table are left out.
        val selection =
            "${MediaStore.Files.FileColumns.MEDIA_TYPE} = ${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} OR ${MediaStore.Files.FileColumns.MEDIA_TYPE} = ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}"
        val cursor = contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            projection,
            selection,
            null,
            MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"
        )
        // Set once any row is read, so the combined album is added only when at least one item
        // exists.
        var haveAll = false
        cursor?.use { cursor ->
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order: 0 path, 1 name, 3 duration, 4 size,
                // 5 bucket name, 6 media type, and 7 to 9 width, height and orientation.
                val path: String = cursor.getString(0)
                val name = cursor.getString(1)
                val type = cursor.getInt(6)
                val fileMedia = FileMedia(path, name, type)
                fileMedia.duration = cursor.getLong(3)
                fileMedia.size = cursor.getLong(4)
                fileMedia.width = cursor.getInt(7)
                fileMedia.height = cursor.getInt(8)
                fileMedia.orientation = cursor.getInt(9)
                // Rows with no bucket name are grouped together in one album keyed by an empty
                // name.
                val albumName = cursor.getString(5) ?: ""
                val existingAlbum = map[albumName]
                if (existingAlbum != null)
                    existingAlbum.listFileMedia.add(fileMedia)
                else {
                    // Folder albums get id -1, and the combined album gets id 0.
                    val albumNew = Album(-1, albumName)
                    val listDetail = ArrayList<FileMedia>()
                    listDetail.add(fileMedia)
                    albumNew.listFileMedia = listDetail
                    map[albumName] = albumNew
                }
                listMedia.add(fileMedia)
                haveAll = true
            }
        }

        // HashMap gives folder albums no fixed order, while items inside each album keep the
        // cursor's DATE_MODIFIED descending order.
        val listAlbum = ArrayList<Album>(map.values)
        if (haveAll) {
            val allName = context.getString(R.string.ms_all_image_album)
            val album = Album(0, allName)
            album.listFileMedia = listMedia
            // For example, rows A(Camera), B(Download), C(Camera) give [combined {A,B,C}, Camera
            // {A,C}, Download {B}], where Camera and Download may appear in either order.
            listAlbum.add(0, album)
        }
        return listAlbum
    }
}
