/*
 * Describes one file download: the source url, the target path, the timeouts and the flags read by
 * the download code. Instances are made either directly or through the nested Builder, which fills
 * in defaults and generates an id when none is set.
 */
package com.jalrolix.core.model

import com.jalrolix.mochasdknew.util.TimerHelper

open class DownloadRequest(
    var id: String, var url: String, var path: String
) {

    var isCancel: Boolean = false
    var needEmitProgress: Boolean = true

    var connectTimeout = CONNECT_TIMEOUT
    var readimeout = READ_TIMEOUT

    var fileName: String? = null
    var isQueue: Boolean = false

    /**
     * The primary constructor applies the defaults first, then this body overwrites them, so the
     * timeouts passed here replace CONNECT_TIMEOUT and READ_TIMEOUT.
     */
    constructor(
        id: String,
        url: String,
        path: String,
        fileName: String,
        connectTimeout: Long,
        readimeout: Long,
        isQueue: Boolean
    ) : this(
        id,
        url,
        path
    ) {
        this.fileName = fileName
        this.connectTimeout = connectTimeout
        this.readimeout = readimeout
        this.isQueue = isQueue
    }

    companion object {
        const val CONNECT_TIMEOUT = 60_000L // 1min
        const val READ_TIMEOUT = 300_000L // 5min
    }

    class Builder {
        private var id: String? = null
        /**
         * Because these are lateinit, build() throws UninitializedPropertyAccessException if
         * setUrl or setPath was never called.
         */
        private lateinit var url: String
        private lateinit var path: String
        private var fileName: String? = null
        var isQueue: Boolean = false
        private var connectTimeOut = CONNECT_TIMEOUT
        private var readTimeout = READ_TIMEOUT

        fun setId(id: String): Builder {
            this.id = id
            return this
        }

        fun setUrl(url: String): Builder {
            this.url = url
            return this
        }

        fun setPath(path: String): Builder {
            this.path = path
            return this
        }

        fun setFileName(fileName: String): Builder {
            this.fileName = fileName
            return this
        }

        fun isQueue(isQueue: Boolean): Builder {
            this.isQueue = isQueue
            return this
        }

        fun connectTimeOut(connectTimeOut: Long): Builder {
            this.connectTimeOut = connectTimeOut
            return this
        }

        fun readTimeOut(readTimeout: Long): Builder {
            this.readTimeout = readTimeout
            return this
        }

        /**
         * Uses TimerHelper.getCurrentTime() as a string id when setId was skipped. fileName must
         * already be set, because the non-null assertion throws otherwise.
         */
        fun build(): DownloadRequest {
            return DownloadRequest(
                id ?: TimerHelper.getCurrentTime().toString(),
                url,
                path,
                fileName!!,
                connectTimeOut,
                readTimeout,
                isQueue
            )
        }
    }
}
