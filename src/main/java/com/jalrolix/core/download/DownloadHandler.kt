/*
 * Keeps one shared registry of running downloads keyed by request ID, assigns IDs to requests that
 * lack one, and wraps each request in a DownloadTaskImp. Requests not marked for the queue run on
 * the SDK coroutine scope with the shared dispatcher, and their entry is dropped when the task
 * returns. Queued requests go into a FIFO and runQueueDownload is called. An entry also leaves the
 * registry when the listener manager reports a completed download, or when cancelDownload removes
 * it before cancelling the task.
 */
package com.jalrolix.core.download

import com.jalrolix.core.AppExecutors
import com.jalrolix.core.listener.UploadFileListenerManager
import com.jalrolix.core.model.DownloadRequest
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.util.Log
import java.util.Collections
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch

class DownloadHandler private constructor() {

    /**
     * Synchronized because entries are added on the caller's thread but removed from download
     * coroutines and the completion subscriber.
     */
    private val mapRequest: MutableMap<String, DownloadTask> by lazy { Collections.synchronizedMap(HashMap<String, DownloadTask>()) }
    private val appExecutors: AppExecutors by lazy { AppExecutors.getInstance() }

    /**
     * Supplies IDs for requests that arrive without one: the first such request gets "0", the next
     * "1", and so on.
     */
    private val autoIdRequest = AtomicInteger()
    private val queueDownloadTak: Queue<DownloadTask> by lazy { LinkedList<DownloadTask>() }

    init {
        // Subscribed once, when the singleton is built.
        UploadFileListenerManager.downloadCompletedObservable.subscribe { t ->
            mapRequest.remove(t.id)
        }
    }

    companion object {
        @Volatile
        private var instance: DownloadHandler? = null
        private val lockObject = Any()

        /**
         * get instance of DownloadHandler
         *
         */
        fun getInstance(): DownloadHandler {
            // Double-checked locking: the volatile field lets calls skip the lock once the
            // instance exists, and the second check stops two racing threads from each building
            // one.
            if (instance == null) {
                synchronized(lockObject) {
                    if (instance == null) {
                        instance = DownloadHandler()
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Start download
     *
     * @param downloadRequest the request to run.
     * @return Request ID.
     */
    fun startDownload(downloadRequest: DownloadRequest, listener: DownloadListener? = null): String {
        val imp = DownloadTaskImp(downloadRequest).apply { this.listener = listener }
        // The task already holds this request, so it reports the assigned ID in its callbacks.
        if (downloadRequest.id == null || downloadRequest.id.isEmpty()) {
            downloadRequest.id = autoIdRequest.getAndIncrement().toString()
        }
        // Registered before any work starts, so cancelDownload can reach the task while it is
        // still queued or running.
        mapRequest[downloadRequest.id] = imp
        if (downloadRequest.isQueue) {
            queueDownloadTak.add(imp)
            runQueueDownload()
        } else {
            InstanceSDK.SDKCoroutineScope.launch(appExecutors.dispatcher) {
                executeDownload(task = imp)
                mapRequest.remove(key = downloadRequest.id)
            }
        }

        return downloadRequest.id
    }

    /**
     * Cancel download
     *
     * @param idDownloadQuest Request ID.
     */
    fun cancelDownload(idDownloadQuest: String) {
        // Removing first means a repeated cancel for the same ID finds nothing and does nothing.
        val downloadTask = mapRequest.remove(idDownloadQuest)
        downloadTask?.cancel()
    }

    @Synchronized
    private fun runQueueDownload() {
        Log.e(DownloadHandler::class.java.canonicalName, "runQueueDownload")
    }

    private fun executeDownload(task: DownloadTask) {
        task.run()
    }
}
