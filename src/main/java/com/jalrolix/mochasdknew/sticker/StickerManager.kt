/*
 * Keeps the app's sticker collections in memory as a single instance. It loads them from the local
 * database once, syncs them with a remote list at most once a day, and hands collection downloads
 * to a DownloadStickerCollection whose callbacks come back into downloadState and downloadFailure.
 * Three lists are kept: the master list of every collection, the chat list of downloaded or sticky
 * non-default collections, and the store list of enabled non-default ones, plus a recent
 * collection and the default collection. initContext must run before any lazy dependency other
 * than accountHandler is touched, because they dereference context with !!. Most public calls
 * launch work on the SDK coroutine scope and report through a callback or the registered
 * listeners.
 */
package com.jalrolix.mochasdknew.sticker

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.utils.FileUtils
import com.jalrolix.core.utils.NetworkStateHelper
import com.jalrolix.core.utils.SharePreferenceUtil
import com.jalrolix.core.utils.UrlConfigHelper
import com.jalrolix.core.utils.ZipFileUtil
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.MochaSDKDB
import com.jalrolix.database.entity.Sticker
import com.jalrolix.database.entity.StickerCollection
import com.jalrolix.log.Logger
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.remote_source.SickerRemoteSourceImp
import com.jalrolix.mochasdknew.remote_source.StickerRemoteSource
import com.jalrolix.mochasdknew.util.TimerHelper
import com.jalrolix.mochasdknew.util.ToastUtils
import com.jalrolix.mochasdknew.util.Utils
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.comparisons.compareValues
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The constructor is private, so the only instance comes from the companion's getInstance or
 * instance. Implementing the download listener is how progress, completion and failure of each
 * collection download reach this class.
 */
class StickerManager private constructor(): DownloadStickerCollection.DownloadStickerListener {

    /**
     * Its "sticker_collection" key holds the day of year of the last remote sync that returned a
     * result.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        SharePreferenceUtil.getInstance(context!!).timeFetchData
    }
    private val urlConfigHelper: UrlConfigHelper by lazy {
        UrlConfigHelper.getInstance(context!!)
    }
    /**
     * Falls back to the SDK manager's context, so this handler can be built even before
     * initContext or after release.
     */
    private val accountHandler: ReengAccountHandler by lazy {
        context?.let{ ReengAccountHandler.getInstance(it) }?: run {
            ReengAccountHandler.getInstance(MochaSDKManager.getInstance().context!!)
        }
    }
    /**
     * Built from the two lazy helpers above, so first access needs a context.
     */
    private val stickerRemoteSource: StickerRemoteSource by lazy {
        SickerRemoteSourceImp(urlConfigHelper, accountHandler, context!!)
    }
    /**
     * Collections shown in the chat picker: non-default ones that are downloaded or sticky,
     * ordered by sortChatView. Null until the first DB load or sync.
     */
    var listShowChatStickerCollection: MutableList<StickerCollection>? = null
        private set
    /**
     * Every known collection, the default one included. Null until loaded, and set back to null by
     * release.
     */
    var listStickerCollection: MutableList<StickerCollection>? = null
        private set
    /**
     * Created on the first download that finds a context, then reused for every later download and
     * cancel.
     */
    private var downloadStickerCollection: DownloadStickerCollection? = null
    internal var context: Context? = null
    /**
     * Null until the first addListener, so every notification uses a safe call.
     */
    private var listeners: MutableList<StickerManagerListener>? = null
    var recentCollection: StickerCollection? = null
    /**
     * Holds the flag of the most recent download request; downloadState reads it to decide whether
     * lastSticky is refreshed.
     */
    var isUpdate = false
    var defaultCollection: StickerCollection? = null
    var listStoreStickersCollection: MutableList<StickerCollection>? = null
        private set
    /**
     * Set for the length of loadAndSyncCollectionSticker; a call made while it is set returns at
     * once, without loading or notifying.
     */
    private var fetchingData = false
    /**
     * 0 means the DB has not been read into the lists; 1 after the first read. release puts it
     * back to 0.
     */
    private var stateLoadDB = 0
    /**
     * Becomes 1 after the first recent-sticker query even when that query finds nothing, so an
     * empty result is not re-queried.
     */
    internal var stateLoadRecent = 0
    /**
     * True once the master list has content from the DB or the server; downloads use it to choose
     * between an in-memory and a DB lookup.
     */
    var isDataReady = false
    fun initContext(context: Context) {
        this.context = context
    }

    internal val mochaSDKDB by lazy {
        MochaSDKDB.getInstance(context!!)
    }

    /**
     * The callback gets null when the source is null or empty, and an empty list when the source
     * has collections but none is both downloaded and non-default. It runs on the SDK scope, not
     * on the caller's thread.
     */
    fun getCollectionDownloaded(callback: ((List<StickerCollection>?) -> Unit)?) {
        InstanceSDK.getSDKCoroutineScope().launch {
            var values: ArrayList<StickerCollection>? = null
            // Until a sync has loaded the DB, the collections are read from it here without
            // filling the cached lists.
            var source: List<StickerCollection>? = listStickerCollection
            if (listStickerCollection.isNullOrEmpty() && stateLoadDB == 0) {
                source = mochaSDKDB.stickerCollectionDao().allCollection
            }
            if (!source.isNullOrEmpty()) {
                values = ArrayList()
                for (stickerCollection in source.orEmpty()) {
                    if (stickerCollection.downloaded > 0 && stickerCollection.defaultCollection == 0) {
                        values.add(stickerCollection)
                    }
                }
            }
            callback?.invoke(values)
        }
    }

    /**
     * With typeFetch 0 the recent stickers are also read once into a synthetic collection.
     * typeFetch is passed through to each listener's loadCollectionSuccess.
     */
    fun getCollectionSticker(typeFetch: Int) {
        InstanceSDK.getSDKCoroutineScope().launch {
            if (typeFetch == 0 && recentCollection == null && stateLoadRecent == 0) {
                val listSticker = mochaSDKDB.stickerDao().loadRecent()
                if (!listSticker.isNullOrEmpty()) {
                    val stickerCollection = StickerCollection()
                    stickerCollection.stickers = listSticker
                    // id marking the recent collection
                    stickerCollection.id = -2L
                    recentCollection = stickerCollection
                }
                stateLoadRecent = 1
            }
            loadAndSyncCollectionSticker(typeFetch)
        }
    }

    /**
     * Searches the master list by collectionId first and falls back to the DAO lookup with the
     * same id; the callback may get null.
     */
    fun getStickerCollectionById(id: Long, callback: ((StickerCollection?) -> Unit)?) {
        InstanceSDK.getSDKCoroutineScope().launch {
            var stickerCollection = getStickerCollectionInMem(id)
            if (stickerCollection == null) {
                stickerCollection = mochaSDKDB.stickerCollectionDao().getStickerCollectionById(id)
            }
            callback?.invoke(stickerCollection)
        }
    }

    private fun getStickerCollectionInMem(collectionId: Long): StickerCollection? {
        listStickerCollection?.forEach {
            if (it.collectionId == collectionId) {
                return it
            }
        }
        return null
    }


    /**
     * In-memory state and listeners are updated first, then the DB rows and finally the sticker
     * folder on disk.
     */
    fun deleteCollectionDownloaded(collection: StickerCollection) {
        InstanceSDK.getSDKCoroutineScope().launch {
            collection.downloaded = 0
            collection.progressDownload = 0
            var changeRecent = false
            if (recentCollection != null) {
                val stickers = recentCollection!!.stickers
                if (stickers != null) {
                    // Walks backwards so removeAt does not shift the entries still to be checked.
                    for (i in stickers.size - 1 downTo 0) {
                        if (stickers[i].collectionId == collection.collectionId) {
                            stickers.removeAt(i)
                            changeRecent = true
                        }
                    }
                }
            }
            // A sticky collection stays in the chat list; with downloaded now 0, sortChatView
            // places it by lastSticky behind downloaded ones.
            if (collection.sticky == 0) {
                listShowChatStickerCollection?.remove(collection)
            } else {
                sortChatView(listShowChatStickerCollection)
            }
            listeners?.forEach {
                it.deleteStickerCollection(collection, changeRecent)
            }
            // Writes only the reset downloaded value, keyed by the row id.
            mochaSDKDB.stickerCollectionDao().updateDownload(
                collection.downloaded,
                collection.id
            )
            mochaSDKDB.stickerDao().deleteStickerByCollectionId(collection.collectionId)
            // Copies the reset fields onto the store-list entry with the same collectionId, in
            // case that entry is a different object.
            updateListEnableStickerCollection(collection)
            FileUtils.deleteFolder(
                File(
                    FileUtils.getStickerFolder(
                        context!!,
                        collection.collectionId
                    )
                )
            )
        }
    }

    /**
     * Runs synchronously on the calling coroutine. In order it reads the DB into the lists if
     * needed, notifies listeners of the cached state, fetches the remote list when due, merges it,
     * and saves the sync day.
     */
    private fun loadAndSyncCollectionSticker(typeDownload: Int, forceDownload: Boolean = false) {
        if (fetchingData) return
        fetchingData = true

        // The DB is read only once until release (stateLoadDB goes from 0 to 1). The chat list
        // gets non-default collections that are downloaded or sticky. The store list gets enabled
        // non-default ones. Stickers are loaded only for downloaded collections.
        if (listStickerCollection.isNullOrEmpty() && stateLoadDB == 0) {
            stateLoadDB = 1
            listStickerCollection = mochaSDKDB.stickerCollectionDao().allCollection.toMutableList()
            listStoreStickersCollection = ArrayList()
            listShowChatStickerCollection = ArrayList()
            for (entry in listStickerCollection.orEmpty()) {
                if (entry.defaultCollection == 0 && (entry.downloaded > 0 || entry.sticky > 0))
                    listShowChatStickerCollection?.add(entry)
                if (entry.stateEnable == 1 && entry.defaultCollection == 0)
                    listStoreStickersCollection?.add(entry)
                // When several rows have defaultCollection set, the last one read wins.
                if (entry.defaultCollection > 0) {
                    defaultCollection = entry
                }
                if (entry.downloaded > 0) {
                    loadStickerForCollection(entry)
                }
            }
            sortChatView(listShowChatStickerCollection)
        }
        // Listeners hear about the cached data before any network call: state 0 when nothing is
        // cached, otherwise success with the caller's typeDownload.
        if (listStickerCollection.isNullOrEmpty()) {
            listeners?.forEach {
                it.loadCollectionState(0)
            }
        } else {
            isDataReady = true
            listeners?.forEach {
                it.loadCollectionSuccess(typeDownload)
            }
        }

        // fetch at most once a day unless forced or nothing is cached
        val timeFetchData = forceDownload ||
            listStickerCollection.isNullOrEmpty() || sharedPreferences.getInt(
                "sticker_collection",
                -1
            ) != Utils.getDayInYear(TimerHelper.getCurrentTime())
        // Example: a stored day of 45 with today at 46 fetches, while 45 and 45 skip. The default
        // -1 never matches a day, so a first run always fetches.
        if (timeFetchData) {
            try {
                // Any exception here or in the DB writes below is reported as
                // loadCollectionState(2, ex), and the sync day is not saved, so the next call
                // tries again.
                val result = stickerRemoteSource.getListStickerCollection()
                if (result != null) {
                    // Ids of collections to flag with isNew; when this list is null or empty,
                    // isNew is left as the server sent it.
                    val newCollection = result.storeInfo.newCollections
                    val mapCollection: MutableMap<Long, StickerCollection>
                    // load new collection
                    if (listStickerCollection.isNullOrEmpty()) {
                        val collections = result.stickerCollection
                        if (collections != null) {
                            var stateRecentChange = false
                            var isSticky = false
                            collections.forEach {
                                if (!newCollection.isNullOrEmpty()) {
                                    it.isNew = if (newCollection.contains(it.collectionId)) 1 else 0
                                }
                                if (it.defaultCollection == 1) {
                                    defaultCollection = it
                                }
                                if (it.sticky == 1) {
                                    isSticky = true
                                    it.lastSticky = TimerHelper.getCurrentTime()
                                    if (listShowChatStickerCollection == null)
                                        listShowChatStickerCollection = ArrayList()
                                    // Sticky collections are put at the front of the chat list and
                                    // stamped with the current time as lastSticky.
                                    listShowChatStickerCollection?.add(0, it)
                                }
                                it.lastLocalUpdate = it.lastUpdate
                                // Disabled collections get stateEnable 0 and stay out of the store
                                // list; any other non-default collection joins it.
                                if (result.storeInfo.disabledCollections != null && result.storeInfo.disabledCollections?.contains(it.collectionId) == true) {
                                    it.stateEnable = 0
                                } else {
                                    if (it.defaultCollection == 0) {
                                        stateRecentChange = true
                                        if (listStoreStickersCollection == null)
                                            listStoreStickersCollection = ArrayList()
                                        listStoreStickersCollection?.add(it)
                                    }
                                }
                            }

                            listStickerCollection = collections
                            isDataReady = true
                            // Listeners are notified before the inserts below, so they may see
                            // collections whose row id is not yet set.
                            listeners?.forEach {
                                it.loadCollectionSuccess(-1)
                            }

                            // insert returns the row id, which is stored on the entity for later
                            // updates by id.
                            listStickerCollection?.forEach {
                                it.id = mochaSDKDB.stickerCollectionDao().insert(it)
                            }
                            defaultCollection?.let {
                                it.id = mochaSDKDB.stickerCollectionDao().insert(it)
                            }
                            // Both sorts run after the inserts; the chat list is re-sorted only
                            // when a sticky collection was added.
                            sortStoreView(listStickerCollection)
                            if (stateRecentChange)
                                sortStoreView(listStoreStickersCollection)
                            if (isSticky)
                                sortChatView(listShowChatStickerCollection)
                        }
                    } else {
                        // Merge branch: local entries are keyed by collectionId, and each one the
                        // server also lists is removed from the map, so the map ends with
                        // local-only collections.
                        mapCollection = HashMap()
                        listStickerCollection?.forEach {
                            mapCollection[it.collectionId] = it
                        }
                        // Store and chat lists are rebuilt from scratch from the server list and
                        // the leftovers.
                        if (listStoreStickersCollection == null) {
                            listStoreStickersCollection = ArrayList()
                        } else {
                            listStoreStickersCollection?.clear()
                        }

                        if (listShowChatStickerCollection == null) {
                            listShowChatStickerCollection = java.util.ArrayList()
                        } else {
                            listShowChatStickerCollection?.clear()
                        }
                        var update: MutableList<StickerCollection>? = null
                        var listInsert: ArrayList<StickerCollection>? = null
                        var deleted: ArrayList<StickerCollection>? = null

                        result.stickerCollection?.forEach {
                            val entry = mapCollection[it.collectionId]
                            if (entry != null) {
                                var changed = false
                                // The local object keeps its identity and row id; updateContent
                                // overwrites its content with the server's, and it is queued for a
                                // DB update once.
                                if (!it.isContentSame(entry)) {
                                    it.downloaded = entry.downloaded // the server's copy knows nothing of the download
                                    entry.updateContent(it)
                                    if (update == null) {
                                        update = ArrayList()
                                    }
                                    update?.add(entry)
                                    changed = true
                                }

                                mapCollection.remove(it.collectionId)

                                // A disabled collection is queued for update even when its content
                                // was unchanged, so the new stateEnable reaches the DB.
                                if (result.storeInfo.disabledCollections?.contains(it.collectionId) == true) {
                                    entry.stateEnable = 0
                                    if (!changed) {
                                        if (update == null) {
                                            update = ArrayList()
                                        }
                                        update?.add(entry)
                                    }
                                } else if (entry.defaultCollection == 0) {
                                    listStoreStickersCollection?.add(entry)
                                }
                                // A matched collection joins the chat list when it is sticky, or
                                // downloaded and non-default, whether or not it is enabled.
                                if (entry.sticky > 0 || (entry.downloaded > 0 && entry.defaultCollection == 0)) listShowChatStickerCollection?.add(entry)
                            } else {
                                // A collection new to this device is queued for insert and takes
                                // the default role when it is flagged as default.
                                if (listInsert == null) {
                                    listInsert = ArrayList()
                                }
                                if (it.defaultCollection == 1) {
                                    defaultCollection = it
                                }
                                if (newCollection != null && newCollection.size > 0) {
                                    it.isNew =
                                        if (newCollection.contains(it.collectionId)) 1 else 0
                                }
                                it.lastLocalUpdate = it.lastUpdate
                                listInsert?.add(it)

                                if (result.storeInfo.disabledCollections?.contains(it.collectionId) == true) {
                                    it.stateEnable = 0
                                } else {
                                    // Enabled new collections join the store list; disabled ones
                                    // only get stateEnable 0.
                                    listStoreStickersCollection?.add(it)
                                }
                                if (it.sticky > 0) listShowChatStickerCollection?.add(it)
                            }

                        }
                        // The store list is sorted before the leftovers are handled; local-only
                        // collections never join it.
                        sortStoreView(listStoreStickersCollection)

                        // The remote list, with the merged local entries in place of their server copies,
                        // becomes the master list. Leftover local collections are then either purged or appended.
                        listStickerCollection = result.stickerCollection?.map { s -> listStickerCollection?.find { it.collectionId == s.collectionId } ?: s }?.toMutableList()
                        // Example: local A, B, C and server A, D leave B and C in the map. If the
                        // server's deleted list has B, B's row and folder are removed; C is
                        // appended to the master list and, if downloaded or sticky, to the chat
                        // list.
                        mapCollection.values.forEach {
                            if (result.storeInfo.deletedCollections?.contains(it.collectionId) == true) {
                                if (deleted == null)
                                    deleted = ArrayList()
                                deleted?.add(it)
                                mochaSDKDB.stickerCollectionDao().delete(it)
                                FileUtils.deleteFolder(
                                    File(
                                        FileUtils.getStickerFolder(
                                            context!!,
                                            it.collectionId
                                        )
                                    )
                                )
                            } else {
                                if (it.downloaded > 0 || it.sticky > 0) {
                                    listShowChatStickerCollection?.add(it)
                                }
                                listStickerCollection?.add(it)
                            }
                        }
                        sortChatView(listShowChatStickerCollection)
                        // Listeners get a second success only when something was updated, inserted
                        // or deleted; the DB writes follow that notification.
                        if (update != null || listInsert != null || deleted != null) {
                            listeners?.forEach {
                                it.loadCollectionSuccess(-1)
                            }
                        }
                        update?.let {
                            mochaSDKDB.stickerCollectionDao().update(it)
                        }
                        listInsert?.forEach {
                            it.id = mochaSDKDB.stickerCollectionDao().insert(it)
                        }
                    }
                    // Saved only after a non-null result is processed, so a null result leaves the
                    // day unmarked and the next call fetches again.
                    sharedPreferences.edit()
                        .putInt(
                            "sticker_collection",
                            Utils.getDayInYear(TimerHelper.getCurrentTime())
                        ).apply()
                }
            } catch (ex: Exception) {
                listeners?.forEach {
                    it.loadCollectionState(2, ex)
                }
            }
        }
        // Cleared on the cached path, on a finished fetch and after a caught exception alike.
        fetchingData = false
    }

    /**
     * Returns the live store list, not a copy.
     */
    fun getAllEnableStickerCollection(): MutableList<StickerCollection>? {
        return listStoreStickersCollection
    }

    /**
     * Without a network connection it shows a toast and stops. A collection whose progressDownload
     * is above 0 is taken as already in flight and skipped.
     */
    fun downloadStickerCollection(stickerCollection: StickerCollection, isUpdate: Boolean = false) {
        if (!(context
                ?: MochaSDKManager.getInstance().context!!).let { NetworkStateHelper.getInstance(it).isConnectedNetwork() }) {
            ToastUtils.showToast(context!!, context!!.getString(R.string.ms_no_internet_connection))
            return
        }
        if (stickerCollection.progressDownload > 0) {
            return
        }

        // The collection must be known, from memory when data is ready and from the DB otherwise;
        // an unknown one fails with NotFoundException. Without a context nothing is downloaded
        // after this check.
        InstanceSDK.getSDKCoroutineScope().launch {
            var isCollectionConstant = false
            if (isDataReady) {
                listStickerCollection?.forEach {
                    if (it.collectionId == stickerCollection.collectionId)
                        isCollectionConstant = true
                }
            } else {
                val exitsCollection = mochaSDKDB.stickerCollectionDao().getStickerCollectionById(stickerCollection.collectionId)
                if (exitsCollection != null) {
                    isCollectionConstant = true
                }
            }
            if (!isCollectionConstant) {
                downloadFailure(stickerCollection, Resources.NotFoundException())
                return@launch
            }
            context?.let {
                if (downloadStickerCollection == null) {
                    downloadStickerCollection = DownloadStickerCollection(it, accountHandler, urlConfigHelper, this@StickerManager)
                }
                this@StickerManager.isUpdate = isUpdate
                downloadStickerCollection?.downloadStickerCollection(stickerCollection)
            }
        }

    }

    /**
     * When data is not ready, a full load and sync with typeDownload 4 runs first. If a sync is
     * already running, that call returns at once and the lookup sees whatever the master list
     * holds then.
     */
    fun downloadStickerCollection(collectionId: Long) {
        InstanceSDK.getSDKCoroutineScope().launch {
            if (isDataReady) {
                getStickerCollection(collectionId)?.let {
                    downloadStickerCollection(it)
                }
            } else {
                loadAndSyncCollectionSticker(4)
                getStickerCollection(collectionId)?.let {
                    downloadStickerCollection(it)
                }
            }
        }
    }

    /**
     * Does nothing when no download has been started yet.
     */
    fun cancelDownload(stickerCollection: StickerCollection) {
        downloadStickerCollection?.cancelDownload(stickerCollection)
    }

    /**
     * The same listener is never added twice.
     */
    fun addListener(listener: StickerManagerListener) {
        if (listeners == null) listeners = CopyOnWriteArrayList() // added on the main thread while a sync walks it
        if (listeners?.contains(listener) == false) listeners?.add(listener)
    }

    fun removeListener(listener: StickerManagerListener) {
        listeners?.remove(listener)
    }

    /**
     * Drops the context and the master list and resets stateLoadDB, so the next load reads the DB
     * again. The chat, store, recent and default values are kept, as are the lazy dependencies
     * already built.
     */
    fun release() {
        downloadStickerCollection?.cancelAll()
        context = null
        listStickerCollection?.clear()
        listStickerCollection = null
        stateLoadDB = 0
        downloadStickerCollection?.cancelAll()
    }

    /**
     * Keeps the existing stickers when the DAO returns null.
     */
    private fun loadStickerForCollection(stickerCollection: StickerCollection?) {
        mochaSDKDB.stickerDao().getStickersCollection(stickerCollection!!.collectionId)?.let {
            stickerCollection.stickers = it
        }
    }

    /**
     * Linear search by collectionId over the master list; null when the list is null or has no
     * match.
     */
    fun getStickerCollection(collectionId: Long): StickerCollection? {
        listStickerCollection?.forEach {
            if (it.collectionId == collectionId) {
                return it
            }
        }
        return null
    }

    /**
     * Called for each progress report. At 100 the archive is complete, and the unzip and the
     * info.json parsing run synchronously on the thread that delivered the callback.
     */
    override fun downloadState(stickerCollection: StickerCollection) {
        listeners?.forEach {
            it.stickerDownloading(stickerCollection)
        }
        if (stickerCollection.progressDownload == 100) {
            InstanceSDK.getSDKCoroutineScope().launch {
                // Saves the 100 progress before unzipping; the finished state is saved again
                // further down.
                mochaSDKDB.stickerCollectionDao().update(stickerCollection)
            }
            listeners?.forEach {
                it.unzipProgress(stickerCollection, 0)
            }

            // unzip file
            Logger.e("download sticker collection success")
            val unzipResult = ZipFileUtil.unzipFile(
                FileUtils.getZipStickerPath(
                    context!!,
                    stickerCollection.collectionId
                ), FileUtils.getStickerFolder(
                    context!!,
                    stickerCollection.collectionId
                )
            )
            // On success the zip is deleted, and the stickers are read from info.json inside the
            // extracted folder.
            if (unzipResult) {
                //xoa file zip
                FileUtils.deleteFile(
                    FileUtils.getZipStickerPath(
                        context!!,
                        stickerCollection.collectionId
                    )
                )
                val filePath = File(
                    FileUtils.getStickerFolder(
                        context!!,
                        stickerCollection.collectionId
                    ) + "/info.json"
                )
                // Expects an object whose stickerCollection array has at least one entry. Only the
                // first entry is read, and each of its stickers must have stickerId, type, img and
                // voice.
                val jsonString = FileUtils.getStringContent(filePath)
                if (jsonString != null) {
                    val collections = ArrayList<Sticker>()
                    try {
                        // Create JsonParser
                        val jsonParser = GsonProvider.getParserGson()

                        val jsonElement = jsonParser.parse(jsonString)
                        val jsonStickerConfigObj = jsonElement?.asJsonObject
                        val arrayStickerCollection = jsonStickerConfigObj?.get("stickerCollection")?.asJsonArray
                        val stickerCollectionObj = arrayStickerCollection?.get(0)?.asJsonObject
                        if (stickerCollectionObj != null) {
                            val arraySticker = stickerCollectionObj["stickers"]?.asJsonArray
                            arraySticker?.forEach {
                                val objStickers = it.asJsonObject
                                val id = objStickers["stickerId"].asInt
                                val sticker = Sticker(id, stickerCollection.collectionId)
                                // An update replaces the sticker's row (same id, still recent) instead of adding another.
                                mochaSDKDB.stickerDao().getStickerById(stickerCollection.collectionId, id.toLong())?.let { sticker.id = it.id; sticker.recentIndex = it.recentIndex }
                                // The type "gif" maps to 1 and any other value to 0.
                                sticker.type = if (objStickers["type"].asString == "gif") 1 else 0
                                sticker.imagePath = objStickers["img"].asString
                                sticker.voicePath = objStickers["voice"].asString
                                sticker.id = mochaSDKDB.stickerDao().insert(sticker)
                                collections.add(sticker)
                            }
                        }
                    } catch (e: Exception) {
                        // A parse error is only logged: stickers inserted before it stay in the DB
                        // and in the list assigned below.
                        Timber.e(e)
                    }
                    // When info.json cannot be read, the collection keeps its previous stickers.
                    stickerCollection.stickers = collections
                }
                // The current time serves both as the downloaded flag (> 0) and as the
                // sortChatView key, so the newest download sorts first.
                stickerCollection.downloaded = TimerHelper.getCurrentTime()
                listeners?.forEach {
                    it.unzipProgress(stickerCollection,100)
                }

                // A fresh download of a non-sticky collection refreshes lastSticky; an update
                // leaves it.
                if (!isUpdate && stickerCollection.sticky != 1) {
                    stickerCollection.lastSticky = TimerHelper.getCurrentTime()
                }
                stickerCollection.lastLocalUpdate = stickerCollection.lastUpdate
                stickerCollection.progressDownload = 0 // no longer in flight: an update may start it again
                InstanceSDK.getSDKCoroutineScope().launch {
                    mochaSDKDB.stickerCollectionDao().update(stickerCollection)
                }
                updateListEnableStickerCollection(stickerCollection)
                listeners?.forEach {
                    it.downloadStickerSuccess(stickerCollection)
                }
                // The default collection never enters the chat list. A sticky collection already
                // in the list is moved to the front, matched by id. Any other collection is
                // moved or prepended to the front.
                if (stickerCollection.defaultCollection == 0) { // bo sticker mac dinh
                    if (stickerCollection.sticky > 0) { // thay doi thoi gian neu mang sticker can sticky
                        listShowChatStickerCollection?.let { list ->
                            val size = list.size
                            for (i in 0 until size) {
                                // A sticky collection not found in the list is not added.
                                if (list[i].id == stickerCollection.id) {
                                    list.removeAt(i)
                                    list.add(0, stickerCollection)
                                    break
                                }
                            }
                        }
                    } else {
                        listShowChatStickerCollection?.removeAll { it.collectionId == stickerCollection.collectionId }
                        listShowChatStickerCollection?.add(0,stickerCollection)
                    }
                }
            } else {
                // neu giai nen loi thi xoa sticker
                FileUtils.deleteFolder(
                    File(
                        FileUtils.getStickerFolder(
                            context
                                ?: MochaSDKManager.getInstance().context!!, stickerCollection.collectionId
                        )
                    )
                )
                // After a failed unzip the folder is deleted and the collection's progress is left
                // as it was.
                listeners?.forEach {
                    it.downloadStickerFail(stickerCollection)
                }
            }
        }
    }

    /**
     * Copies content into every store-list entry with the same collectionId; does nothing when the
     * store list is null or empty.
     */
    internal fun updateListEnableStickerCollection(collection: StickerCollection) {
        if (listStoreStickersCollection != null && listStoreStickersCollection?.isNotEmpty() == true) {
            val id = collection.collectionId
            for (sc in listStoreStickersCollection!!) {
                if (sc.collectionId == id) {
                    sc.updateContent(collection)
                }
            }
        }
    }

    /**
     * The current time becomes the recent-ordering key stored in the DB; the in-memory
     * recentCollection is not changed.
     */
    fun insertRecentSticker(sticker: Sticker) {
        InstanceSDK.getSDKCoroutineScope().launch {
            sticker.recentIndex = TimerHelper.getCurrentTime()
            mochaSDKDB.stickerDao().update(sticker)
        }
    }

    fun setNewRecentCollection(newRecent: StickerCollection) {
        this.recentCollection = newRecent
    }

    fun getStickerById(collectionId: Long, stickerId: Long, callback: ((Sticker?) -> Unit)?) {
        InstanceSDK.getSDKCoroutineScope().launch {
            callback?.invoke(mochaSDKDB.stickerDao().getStickerById(collectionId, stickerId))
        }
    }

    /**
     * Resetting progressDownload to 0 lets downloadStickerCollection start this collection again,
     * since it skips any value above 0.
     */
    override fun downloadFailure(stickerCollection: StickerCollection, e: java.lang.Exception?) {
        stickerCollection.progressDownload = 0
        FileUtils.deleteFolder(
            File(
                FileUtils.getStickerFolder(
                    context ?: MochaSDKManager.getInstance().context!!,
                    stickerCollection.collectionId
                )
            )
        )
        listeners?.forEach {
            it.downloadStickerFail(stickerCollection)
        }
    }

    /**
     * Example: A downloaded at 500 and B not downloaded with lastSticky 900 compare as
     * 0.compareTo(500), which is below 0, so A comes first. Downloaded collections go first,
     * newest download first; the rest are ordered by newest lastSticky.
     */
    internal fun sortChatView(list: MutableList<StickerCollection>?) {
        list?.sortWith { o1, o2 ->
            when {
                o1 === o2 -> {
                    0
                }
                o1.downloaded > 0 || o2.downloaded > 0 -> {
                    o2.downloaded.compareTo(o1.downloaded)
                }
                else -> {
                    o2.lastSticky.compareTo(o1.lastSticky)
                }
            }
        }
    }

    /**
     * Ascending by order; lists with 0 or 1 entries are left untouched.
     */
    private fun sortStoreView(list: MutableList<StickerCollection>?) {
        list?.let {
            if (it.size <= 1) return@let
            it.sortWith { o1, o2 ->
                compareValues(o1.order, o2.order)
            }
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var INSTANCE: StickerManager? = null
        private val objectLock = Any()
        /**
         * Double-checked locking: a volatile read without the lock, then a second read under
         * objectLock before creating, so only one instance is ever built.
         */
        fun getInstance(): StickerManager {
            var result: StickerManager? = INSTANCE
            if (result == null) {
                synchronized(objectLock) {
                    result = INSTANCE
                    if (result == null) {
                        INSTANCE = StickerManager().also {
                            result = it
                        }
                    }
                }
            }
            // result is set on every path through the block above, so the assertion holds.
            return result!!
        }

        /** The same instance, for the callers that read it as a property. */
        @get:JvmName("instance")
        val instance: StickerManager get() = getInstance()
    }
}
