/*
 * Scans the device's MediaStore for images and videos on a background coroutine and groups the
 * rows into folder albums, each list led by an all-media album, keeping a mixed album list and an
 * images-only album list on one shared instance. The first loadMediaFile call registers content
 * observers. After that, each media change sets isRecentChange and, after a 300 ms debounce on the
 * main looper, notifies every ListenerChange. The next loadMediaFile call then rescans. Each scan
 * also refills mapFilePath, which replaceOldFileSelect uses to swap a caller's earlier selection
 * for the freshly scanned objects, so selection flags survive a reload.
 */
package com.jalrolix.mochasdknew.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore

import androidx.core.content.ContextCompat

import com.jalrolix.core.model.FileMedia
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.Album

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MediaFileManager {

    /**
     * Keyed by the DATA column value of each row; cleared and refilled on every scan, so it holds
     * only objects from the latest scan.
     */
    private val mapFilePath: HashMap<String, FileMedia> by lazy { HashMap() }

    /**
     * Notified on the main looper by the debounced handler; addListener skips duplicates.
     */
    private val listeners: ArrayList<ListenerChange> by lazy { ArrayList<ListenerChange>() }

    var listAlbum: ArrayList<Album>? = null
        private set

    /**
     * Built only from image rows with a non-empty bucket name, plus a leading all-images album
     * when any image row exists.
     */
    var onlyListImageAlbum: ArrayList<Album>? = null

    /**
     * Set on first load and by the content observers; loadMediaFile scans only while it is true
     * and clears it before launching, so a change that arrives during a scan causes the next call
     * to rescan.
     */
    var isRecentChange = false
        private set

    private var isFirstLoad = true

    /**
     * On later calls showAlbum(true) fires exactly once, from one branch or the other, before any
     * scan; on the first call it fires only if cached albums exist. The clear flag does not force
     * a rescan: a later call with clear=true and no media change calls showAlbum(true) and returns
     * without scanning.
     */
    fun loadMediaFile(context: Context, clear: Boolean, listener: LoadCallback) {
        if (!clear && listAlbum?.isNotEmpty() == true)
            listener.showAlbum(true)
        if (isFirstLoad) {
            isRecentChange = true
            registerFileMediaChange(context)
            listener.showLoading()
        } else if (clear || listAlbum?.isNotEmpty() != true)
            listener.showAlbum(true)

        if (!isRecentChange) return

        // Both flags are reset before the coroutine starts, so a second call made while this scan
        // runs returns early unless an observer fires in the meantime.
        isFirstLoad = false
        isRecentChange = false

        // Runs on the IO dispatcher, so showAlbum(false) from this block reaches the callback off
        // the main thread.
        InstanceSDK.SDKCoroutineScope.launch(Dispatchers.IO) {
            try {
                val albumMap: HashMap<String, Album> =
                    HashMap()
                val imageAlbumMap: HashMap<String, Album> =
                    HashMap()
                val listAllImage: ArrayList<FileMedia> =
                    ArrayList<FileMedia>()
                val listOnlyImage: ArrayList<FileMedia> =
                    ArrayList<FileMedia>()

                // The column order fixes the indexes read below: 0 DATA, 1 DISPLAY_NAME, 3
                // DURATION, 4 SIZE, 5 BUCKET_DISPLAY_NAME, 6 MEDIA_TYPE, 7 WIDTH, 8 HEIGHT, 9
                // ORIENTATION; DATE_MODIFIED at index 2 is used only for the newest-first sort.
                val projection = arrayOf(
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.DATE_MODIFIED,
                    MediaStore.Video.VideoColumns.DURATION,
                    MediaStore.Files.FileColumns.SIZE,
                    MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.WIDTH,
                    MediaStore.Files.FileColumns.HEIGHT,
                    MediaStore.Files.FileColumns.ORIENTATION
                )
                //path, display name, ...; type: 1:image, 3:video
                val cursor = context.contentResolver.query(
                    MediaStore.Files.getContentUri("external"),
                    projection,
                    "${MediaStore.Files.FileColumns.MEDIA_TYPE} = ${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} OR " +
                            "${MediaStore.Files.FileColumns.MEDIA_TYPE} = ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}",
                    null,
                    MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"
                )

                var hasData = false
                cursor?.use { it.apply {
                    // The shared lists and map are replaced only once the cursor exists, so a null
                    // cursor leaves the previous results untouched.
                    listAlbum = ArrayList()
                    onlyListImageAlbum = ArrayList()
                    mapFilePath.clear()

                    while (moveToNext()) {
                        hasData = true
                        val id = getString(0)
                        val name = getString(1)
                        val type = getInt(6)
                        val fileMedia =
                            FileMedia(
                                id,
                                name,
                                type
                            )
                        fileMedia.duration = (getLong(3))
                        fileMedia.size = (getLong(4))
                        fileMedia.width = (getInt(7))
                        fileMedia.height = (getInt(8))
                        fileMedia.orientation = (getInt(9))
                        mapFilePath[id] = fileMedia
                        // A null bucket name becomes the empty string, so such rows share one
                        // album with an empty name in listAlbum, while the image-only grouping
                        // below skips them.
                        val albumName = getString(5) ?: ""
                        // Albums are appended in the order of their first row, and rows arrive
                        // newest first, so folders end up ordered by their most recent item.
                        if (albumMap.containsKey(albumName))
                            albumMap[albumName]?.listFileMedia?.add(fileMedia)
                        else {
                            val album =
                                Album(-1, albumName)
                            album.listFileMedia = (ArrayList())
                            album.listFileMedia.add(fileMedia)
                            albumMap[albumName] = album
                            listAlbum?.add(album)
                        }

                        // type 1: image
                        if (fileMedia.type == 1) {
                            listOnlyImage.add(fileMedia)
                            //create onlyAlbum image
                            if (albumName.isNotEmpty()) {
                                val album =
                                    if (imageAlbumMap.containsKey(albumName))
                                        imageAlbumMap[albumName]
                                    else {
                                        val newAlbum =
                                            Album(-1, albumName)
                                        newAlbum.listFileMedia = (ArrayList())
                                        imageAlbumMap[albumName] = newAlbum
                                        onlyListImageAlbum?.add(newAlbum)
                                        newAlbum
                                    }
                                album?.listFileMedia?.add(fileMedia)
                            }
                        }
                        // Every row, image or video, goes into listAllImage, which becomes the
                        // mixed all-media album.
                        listAllImage.add(fileMedia)
                    }
                } }

                // Album id 0 marks the all-media albums inserted at index 0, while folder albums
                // use -1.
                if (hasData) {
                    val allAlbum = Album(
                        0,
                        context.getString(R.string.ms_all_image_album)
                    )
                    allAlbum.listFileMedia = listAllImage
                    listAlbum?.add(0, allAlbum)
                    //defaultImageAlbum
                    if (listOnlyImage.isNotEmpty()) {
                        val allImageAlbum = Album(
                            0,
                            context.getString(R.string.ms_all_image_album)
                        )
                        allImageAlbum.listFileMedia = listOnlyImage
                        onlyListImageAlbum?.add(0, allImageAlbum)
                    }
                }
                // Also called when there were no rows or the cursor was null. An exception leads
                // to the same call from the catch block.
                listener.showAlbum(false)
            } catch (e: Exception) {
                e.printStackTrace()
                listener.showAlbum(false)
            }
        }
    }

    /**
     * Clears selection state in place on the given objects; null or empty input does nothing.
     */
    fun resetFileSelect(listAllFile: List<FileMedia>?) {
        if (listAllFile.isNullOrEmpty()) return
        listAllFile.forEach { fileMedia ->
            fileMedia.indexSelect = 0
            fileMedia.isSelect = false
        }
    }

    /**
     * Walks the caller's list by index and replaces each entry found in mapFilePath with the
     * freshly scanned object, copying indexSelect and setting isSelect. An entry not found keeps
     * its place, but every entry with a higher indexSelect drops by one: with indexes 1, 2 and 3
     * and the file at 2 gone, the third becomes 2.
     */
    fun replaceOldFileSelect(listFileSelect: MutableList<FileMedia>?) {
        if (listFileSelect.isNullOrEmpty()) return
        var index = 0
        while (index < listFileSelect.size) {
            val fileMedia = listFileSelect[index];
            val oldFile = mapFilePath[fileMedia.path]
            if (oldFile != null) {
                oldFile.indexSelect = fileMedia.indexSelect
                oldFile.isSelect = true
                //replace old file
                listFileSelect.removeAt(index)
                listFileSelect.add(index, oldFile)
            } else {
                listFileSelect.forEach { fileAfterRemove ->
                    if (fileAfterRemove.indexSelect > fileMedia.indexSelect)
                        fileAfterRemove.indexSelect = fileAfterRemove.indexSelect - 1
                }
            }
            index++
        }
    }

    private fun registerFileMediaChange(context: Context) {
        // On Android 13 and later the observers are registered without a READ_EXTERNAL_STORAGE
        // check. Below that, without the permission, no observer exists, so only the first load
        // scans.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            // Messages are handled on the main looper, so onFileChange runs on the main thread
            // even though the observers are created without a Handler.
            val handlerMain: Handler = object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    listeners.forEach { it.onFileChange() }
                }
            }

            // Every onChange overload does the same thing, so whichever one the platform calls,
            // the flag is set and a notification is scheduled.
            context.contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                object : ContentObserver(null) {
                    override fun onChange(selfChange: Boolean) {
                        isRecentChange = true
                        checkAndSendMessageChange(handlerMain)
                    }

                    override fun onChange(selfChange: Boolean, uri: Uri?) {
                        isRecentChange = true
                        checkAndSendMessageChange(handlerMain)
                    }

                    override fun onChange(selfChange: Boolean, uri: Uri?, flags: Int) {
                        isRecentChange = true
                        checkAndSendMessageChange(handlerMain)
                    }

                    override fun onChange(selfChange: Boolean, uris: MutableCollection<Uri>, flags: Int) {
                        isRecentChange = true
                        checkAndSendMessageChange(handlerMain)
                    }
                })

            // Video changes are watched through their own URI with the same handling.
            context.contentResolver.registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                true,
                object : ContentObserver(null) {
                    override fun onChange(selfChange: Boolean) {
                        isRecentChange = true
                        checkAndSendMessageChange(handlerMain)
                    }

                    override fun onChange(selfChange: Boolean, uri: Uri?) {
                        isRecentChange = true
                        checkAndSendMessageChange(handlerMain)
                    }

                    override fun onChange(selfChange: Boolean, uris: MutableCollection<Uri>, flags: Int) {
                        isRecentChange = true
                        checkAndSendMessageChange(handlerMain)
                    }

                    override fun onChange(selfChange: Boolean, uri: Uri?, flags: Int) {
                        isRecentChange = true
                        checkAndSendMessageChange(handlerMain)
                    }
                })
        }

    }

    /**
     * Drops any pending what=1 message and reposts it 300 ms out, so a burst of changes yields one
     * onFileChange 300 ms after the last; changes at 0, 100 and 250 ms notify once at about 550
     * ms.
     */
    private fun checkAndSendMessageChange(handler: Handler) {
        if (handler.hasMessages(1)) handler.removeMessages(1)
        handler.sendEmptyMessageDelayed(1, 300)
    }

    fun addListener(listener: ListenerChange) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: ListenerChange) {
        listeners.remove(listener)
    }

    interface LoadCallback {
        fun showLoading()
        fun showAlbum(hideLoading: Boolean)
    }

    interface ListenerChange {
        fun onFileChange()
    }

    companion object {

        @Volatile
        private var instance: MediaFileManager? = null

        fun getInstance() = instance ?: synchronized(this) {
            instance ?: MediaFileManager().also { instance = it }
        }
    }
}
