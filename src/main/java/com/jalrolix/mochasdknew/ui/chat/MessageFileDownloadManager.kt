/*
 * Lazily fetches the file download handler from its getInstance factory, using the given
 * application.
 */
package com.jalrolix.mochasdknew.ui.chat

import android.app.Application

import com.jalrolix.core.handler.MessageFileDownloadHandler

fun messageFileDownloadManager(application: Application) = lazy {
    MessageFileDownloadHandler.getInstance(application)
}
