/*
 * Keeps outgoing Message and EventPacket objects that still await a send confirmation in a map
 * keyed by packet id, and pushes them out again over XMPP when the connection comes up or a resend
 * is forced. xmppConnected loads pending messages and events from the database, then startResend
 * copies the map's values and re-sends each one on an IO coroutine. Messages whose file still
 * needs uploading go to resendFileMessage instead of being sent. addObjectToWaitList and
 * removeObject add and drop entries, and event packets are mirrored in their database table. The
 * disposable holds the running pass so stopResend can cancel it before another starts.
 */
package com.jalrolix.core.handler

import android.content.Context

import com.jalrolix.core.AppExecutors
import com.jalrolix.core.utils.CompressVideoUtil
import com.jalrolix.core.xmpp.XMPPManager
import com.jalrolix.database.MochaSDKDB
import com.jalrolix.database.entity.EventPacket
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.common.InstanceSDK
import com.jalrolix.util.Log
import com.vincent.videocompressor.VideoCompressInformation

import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.jivesoftware.smack.packet.ReengEventPacket

import timber.log.Timber

class ResendMessageHandler(
    private val mochaSDKDB: MochaSDKDB,
    private val xmppManager: XMPPManager,
    private val context: Context,
    private val messageHandler: MessageHandlerImp
) {
    companion object {
        const val RESEND_DELAY: Long = 5 * 60
        const val TIMEOUT_SEND_MESSAGE: Int = 30 * 60 * 1000 // 30 min
    }

    private val sendMessageHandler: SendMessageHandler by lazy {
        SendMessageHandlerImp.getInstance(context)
    }

    private val conversationHandler: ConversationHandler by lazy {
        ConversationHandler.getInstance(context)
    }

    private val appExecutors: AppExecutors by lazy { AppExecutors.getInstance() }

    /**
     * Set true by xmppConnected and false by xmppDisconnect; forceResendMessage only starts a pass
     * while it is true.
     */
    private val connectedState: AtomicBoolean = AtomicBoolean()

    /**
     * Becomes true only after the event query returns a list; while false, every xmppConnected
     * reloads from the database.
     */
    private var isInitFromDatabase: Boolean = false
    private var isForceResend: Boolean = false
    private var isStopResend: Boolean = false
    private var isResending: Boolean = false
    private var countResend = 0

    /**
     * Values are Message or EventPacket. A null key is possible because forceResendMessage stores
     * message.packetId unchecked. Each access holds the map's lock; a check-then-put holds it
     * across both.
     */
    private val listObjectWaitingConfirmSendSuccess: MutableMap<String?, Any> by lazy { Collections.synchronizedMap(HashMap()) }
    /**
     * Cancels the current resend coroutine; null when no pass has been started or it was stopped.
     */
    private var disposable: Disposable? = null

    /**
     * Cancellation is cooperative: an item already being sent finishes, and the loop stops at its
     * next isActive check.
     */
    @Synchronized
    private fun stopResend() {
        disposable?.dispose()
        disposable = null
    }

    /**
     * Cancels any earlier pass first and replaces disposable under the same lock, so only the
     * newest loop keeps running.
     */
    @Synchronized
    private fun startResend() {
        Log.e(
            ResendMessageHandler::class.java.canonicalName,
            "startResend message"
        )
        stopResend()
        val job = InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.IO) {
            // The loop works on a snapshot, so it never iterates the live map while other threads
            // change it; entries added later wait for the next pass.
            val listResend: ArrayList<Any> = ArrayList(listObjectWaitingConfirmSendSuccess.values)
            listResend.forEach {
                if (!isActive) return@launch
                if (it is Message) {
                    val message = it
                    // Without a directLink the upload never finished, so it is restarted rather
                    // than sent; a message still loading is skipped this pass. One with a
                    // directLink that is not loading falls through and is sent as a packet.
                    if (message.isNeedUploadMessage()) {
                        if (message.directLink == null) {
                            resendFileMessage(message)
                            return@forEach
                        } else if (message.isLoading) {
                            return@forEach
                        }
                    }
                    mochaSDKDB.messageDao().update(it)
                    // If no conversation is found, nothing is sent and the entry stays waiting.
                    ConversationHandler.getInstance(context)
                        .findConversationById(message.conversationId)?.let { conversation ->
                            // A text that cannot be encrypted stays waiting; the rest still go out.
                            try {
                                xmppManager.sendPacketNoWaitResponse(
                                    messageHandler.buildSendPacketMessage(message, conversation)
                                )
                            } catch (e: Exception) {
                                Timber.e(e)
                            }
                        }
                } else if (it is EventPacket) {
                    // The event is sent without waiting for a reply and stays in the map until
                    // removeObject drops it.
                    val packet: ReengEventPacket? = it.convertToReengEventPacket()
                    xmppManager.sendPacketNoWaitResponse(packet)
                }
            }
        }
        disposable = Disposables.fromAction { job.cancel() }
    }

    /**
     * Only messages that are not loading and have statePreSend 0 restart an upload. A video with
     * no filePath is checked with canShare: a null result skips it, isNeedCompress compresses
     * first, and otherwise the original is uploaded. A video with a filePath is uploaded directly,
     * a FILE with readState -1 and no filePath is copied first, and everything else goes to
     * uploadMessageFile.
     */
    private fun resendFileMessage(message: Message) {
        if (message.isLoading) {
            return
        }
        if (message.statePreSend != 0) {
            return
        }
        if (message.messageType == Message.SHARE_VIDEO) {
            // chuan bi video
            if (message.filePath == null) { // next check file path va compress
                conversationHandler
                    .findConversationById(message.conversationId)?.let { conversation ->
                        try {
                            // A null originPath throws here; the catch below logs it and the
                            // message stays waiting.
                            val videoCompressInformation: VideoCompressInformation? =
                                CompressVideoUtil.canShare(
                                    message.originPath!!,
                                    message.callState == 1
                                )
                            if (videoCompressInformation == null) {
                                // Returns from resendFileMessage itself, since let is inline, so
                                // nothing is uploaded.
                                return
                            } else if (videoCompressInformation.isNeedCompress) {
                                sendMessageHandler.compressVideo(
                                    message,
                                    videoCompressInformation,
                                    conversation
                                )
                            } else {
                                //ban goc
                                sendMessageHandler.uploadMessageFile(
                                    message,
                                    false,
                                    message.resendLoadFromDB
                                )
                            }
                        } catch (e: Exception) {
                            Timber.e(e)
                        }
                    }
            } else {
                //ban nen
                sendMessageHandler.uploadMessageFile(
                    message,
                    false,
                    message.resendLoadFromDB
                )
            }
        } else if (message.messageType == Message.FILE
            && message.readState == -1
            && message.filePath == null
        ) {
            sendMessageHandler.copyFileBeforeSend(message)
        } else {
            sendMessageHandler.uploadMessageFile(
                message,
                message.messageType == Message.IMAGE,
                message.resendLoadFromDB
            )
        }
    }

    fun xmppConnected() {
        // The lock covers only setting the flag and launching; the coroutine body runs outside it.
        synchronized(this) {
            connectedState.set(true)
            InstanceSDK.getSDKCoroutineScope().launch(Dispatchers.IO) {
                if (!isInitFromDatabase) {
                    var listMessages: List<Message>? = null
                    var rEventPackets: List<EventPacket>? = null
                    try {
                        listMessages = mochaSDKDB.messageDao().getAllMessageNeedResend()
                        rEventPackets = mochaSDKDB.reengEventPacketDao().getAllEvent()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    listMessages?.apply {
                        try {
                            for (i in listMessages.indices) {
                                listMessages[i].resendLoadFromDB = true
                                // Marks each entry as loaded from the database, and that flag is
                                // passed on to uploadMessageFile. A null packetId throws, the
                                // catch stops the loading, and isInitFromDatabase stays false, so
                                // the next connection retries.
                                listObjectWaitingConfirmSendSuccess[listMessages[i].packetId!!] =
                                    listMessages[i]
                            }
                            // Event packets are only loaded when the message query returned a
                            // list, because this runs inside listMessages?.apply.
                            rEventPackets?.let {
                                for (i in it.indices) {
                                    listObjectWaitingConfirmSendSuccess[rEventPackets[i].packetId] =
                                        rEventPackets[i]
                                }
                            }
                            if (rEventPackets != null) isInitFromDatabase = true
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                // Starts a pass only when something is waiting, whether it was loaded now or added
                // earlier.
                if (listObjectWaitingConfirmSendSuccess.size > 0) {
                    stopResend()
                    startResend()
                }
            }
        }
    }

    /**
     * The waiting map is kept, so every entry is retried on the next xmppConnected.
     */
    fun xmppDisconnect() {
        connectedState.set(false)
        stopResend()
    }

    /**
     * An existing key keeps its first object, but an EventPacket is still inserted into the
     * database asynchronously either way.
     */
    fun addObjectToWaitList(key: String, any: Any) {
        synchronized(listObjectWaitingConfirmSendSuccess) {
            if (!listObjectWaitingConfirmSendSuccess.containsKey(key)) {
                listObjectWaitingConfirmSendSuccess[key] = any
            }
        }
        if (any is EventPacket) {
            appExecutors.executorDisk.execute {
                mochaSDKDB.reengEventPacketDao().insert(any)
            }
        }
    }

    /**
     * An unknown key does nothing. An event's row is deleted on the calling thread.
     */
    fun removeObject(key: String) {
        val obj: Any? = listObjectWaitingConfirmSendSuccess.remove(key)
        if (obj is EventPacket) {
            mochaSDKDB.reengEventPacketDao().delete(obj)
        }
    }

    /**
     * Returns null when the packet id is not waiting.
     */
    fun getObjectByPacketId(packId: String): Any? {
        return listObjectWaitingConfirmSendSuccess[packId]
    }

    /**
     * Lowers resendCount, then adds the message only if its packet id is absent. If disconnected,
     * it waits for xmppConnected to start a pass.
     */
    fun forceResendMessage(message: Message) {
        message.resendCount = message.resendCount - 1
        val key: String? = message.packetId
        synchronized(listObjectWaitingConfirmSendSuccess) {
            if (!listObjectWaitingConfirmSendSuccess.containsKey(key)) {
                listObjectWaitingConfirmSendSuccess[key] = message
            }
        }
        if (connectedState.get()) {
            stopResend()
            startResend()
        }
    }
}
