/*
 * Returns the album list from mediaDataLocalSource.getAllFileMedia without changes.
 */
package com.jalrolix.mochasdknew.ui.chat

import com.jalrolix.mochasdknew.model.Album

internal fun ChatViewModel.loadAlbums(): ArrayList<Album> {
    return mediaDataLocalSource.getAllFileMedia()
}
