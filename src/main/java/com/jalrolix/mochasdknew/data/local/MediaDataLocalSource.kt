package com.jalrolix.mochasdknew.data.local

import com.jalrolix.mochasdknew.model.Album

/**
 * Images and videos on the device, grouped in albums, for the gallery picker of the chat.
 */
interface MediaDataLocalSource {
    fun getAllVideo()

    fun getAllAlbum(): List<Album>

    fun getAllFileMedia(): ArrayList<Album>
}
