package com.jalrolix.core.download

import com.jalrolix.core.model.DownloadRequest
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * An open GET of the request's URL with its timeouts. The constructor connects and throws
 * IOException for a status other than 2xx, so a built connection always has its body stream.
 * fileLength is the Content-Length, -1 when the server sends none.
 */
class HttpConnection(request: DownloadRequest) {
    private val connection: HttpURLConnection =
        (URL(request.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = request.connectTimeout.toInt()
            readTimeout = request.readimeout.toInt()
            connect()
        }

    private val input: InputStream

    val fileLength: Long

    init {
        val code = connection.responseCode
        if (code !in 200..299) {
            connection.errorStream?.close()
            connection.disconnect()
            throw IOException("HTTP $code for ${request.url}")
        }
        fileLength = connection.contentLength.toLong()
        input = connection.inputStream
    }

    fun inputStream(): InputStream? = input

    /** The error body of a failed transfer, if the server sent one. */
    fun errorStream(): InputStream? = connection.errorStream
}
