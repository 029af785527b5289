package com.jalrolix.core.model

import com.jalrolix.database.entity.Message

/**
 * Download of a message's file or thumbnail; the id is the message's packet id.
 */
class MessageFileDownloadRequest(val message: Message, url: String, path: String) :
    DownloadRequest(message.packetId, url, path)
