/*
 * Listens to URL crawl results for one message. On success, the metadata is turned into JSON with
 * the handler's Gson, put in filePath, saved and reported as a state change. Start and error
 * callbacks do nothing.
 */
package com.jalrolix.core.handler

import com.bigzun.crawlerurl.MetaData
import com.bigzun.crawlerurl.OnCrawlerUrlListener
import com.jalrolix.database.entity.Message

class MessageCrawlerListener(
    private val message: Message,
    private val handler: MessageHandlerImp
) : OnCrawlerUrlListener {

    override fun onStartCrawler(url: String?) {}

    override fun onCrawlerSuccess(url: String?, data: MetaData?) {
        message.filePath = handler.gson.toJson(data)
        handler.updateMessage(message)
        handler.notifyMessageChangeState(message)
    }

    override fun onCrawlerError(url: String?, error: Exception?) {}
}
