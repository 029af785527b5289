/*
 * Dispatches custom message packets from the XMPP connection to call, config, conversation and
 * message handlers by type and subtype. Each packet is filtered first, dropping errors and some
 * normal-type packets. Event packets then get a delivery confirmation through XMPPManager before
 * routing. Only packets that fall through to the fallback branch are checked against a bounded
 * per-listener history of packet IDs, so a repeated ID there is not processed twice; branches for
 * specific subtypes bypass that check.
 */
package com.jalrolix.core.xmpp.listener

import android.content.Context
import com.jalrolix.core.handler.ConfigHandler
import com.jalrolix.core.handler.ConversationHandler
import com.jalrolix.core.handler.MessageHandlerImp
import com.jalrolix.core.handler.call.CallHandler
import com.jalrolix.core.model.BlockContactModel
import com.jalrolix.core.xmpp.XMPPManager
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.PacketListener
import org.jivesoftware.smack.packet.Packet
import org.jivesoftware.smack.packet.ReengCallOutPacket
import org.jivesoftware.smack.packet.ReengCallPacket
import org.jivesoftware.smack.packet.ReengEventPacket
import org.jivesoftware.smack.packet.ReengMessagePacket
import timber.log.Timber
import java.util.LinkedList

class ReengMessageListener(private val xmppManager: XMPPManager, private val context: Context) :
    PacketListener {
    /**
     * Created lazily on the first non-null packet ID and capped at MAX_SIZE entries, oldest first;
     * it lives as long as this listener instance.
     */
    private var listPackIdReceiveSession: LinkedList<String>? = null

    override fun processPacket(packet: Packet?) {
        // The cast requires a ReengMessagePacket; a null or different packet throws here before
        // any filtering.
        val message = packet as ReengMessagePacket
        val type: ReengMessagePacket.Type? = message.type
        val subType : ReengMessagePacket.SubType? = message.subType

        // Error packets, and normal-type packets whose typeString is set, are discarded with no
        // confirmation and no dispatch.
        if ((type == ReengMessagePacket.Type.error) || (type == ReengMessagePacket.Type.normal &&
                    message.typeString != null)
        ) {
            return
        }
        /*
        *  Send delivery confirmation for event packets
        * */
        if (type == ReengMessagePacket.Type.event || ReengMessagePacket.SubType.containsEvent(
                message.subType
            )
        ) {
            // The confirmation goes back to the sender's number, the from JID up to the first @,
            // so 84901@host/res yields 84901.
            val senderJid = message.from
            val receiverNumber = senderJid.split("@")[0]
            val senderIdMsg = message.packetID
            // Sent for every event packet before the subtype switch, so it can also go out for
            // packets the fallback branch later treats as duplicates.
            xmppManager.sendConfirmDeliveryMessage(senderIdMsg, receiverNumber, "", -1)
        }

        when (subType) {
            ReengMessagePacket.SubType.empty -> {
                Timber.d("ReengMessageListener subtype")
            }
            ReengMessagePacket.SubType.normal -> {

            }
            ReengMessagePacket.SubType.music_invite,
            ReengMessagePacket.SubType.music_action_response,
            ReengMessagePacket.SubType.music_stranger_accept,
            ReengMessagePacket.SubType.music_stranger_reinvite,
            ReengMessagePacket.SubType.music_request_change,
            ReengMessagePacket.SubType.music_action,
            ReengMessagePacket.SubType.music_pong,
            ReengMessagePacket.SubType.music_ping,
            ReengMessagePacket.SubType.music_leave -> {
                if(type != ReengMessagePacket.Type.roomchat && type != ReengMessagePacket.Type.groupchat){

                }
            }
            ReengMessagePacket.SubType.music_accept -> {

            }
            ReengMessagePacket.SubType.crbt_gift -> {

            }
            ReengMessagePacket.SubType.call -> {

            }
            ReengMessagePacket.SubType.call_rtc -> {

            }
            ReengMessagePacket.SubType.call_rtc_2 -> {
                // These casts depend on the parser having built the matching subclass for this
                // subtype; otherwise a ClassCastException is thrown.
                CallHandler.getInstance(context).processIncomingCallMessage(packet as ReengCallPacket)
            }
            ReengMessagePacket.SubType.call_in -> {

            }
            ReengMessagePacket.SubType.call_out -> {
                CallHandler.getInstance(context).processInComingCallOutMessage(packet as ReengCallOutPacket)
            }
            ReengMessagePacket.SubType.fake_call -> {
                CallHandler.getInstance(context).processFakeIncoming(message)
            }
            ReengMessagePacket.SubType.watch_video -> {

            }
            ReengMessagePacket.SubType.event -> {
                xmppManager.emitReengEventPacket(packet as ReengEventPacket)

            }
            ReengMessagePacket.SubType.notification_image -> {

            }
            ReengMessagePacket.SubType.config -> {
                ConfigHandler.getInstance(context).processEventConfig(message)
            }
            ReengMessagePacket.SubType.typing -> {
                xmppManager.emitTypingEvent(packet as ReengEventPacket)
            }
            ReengMessagePacket.SubType.setconfig -> {

            }
            ReengMessagePacket.SubType.delconfig -> {

            }
            ReengMessagePacket.SubType.enable_e2e -> {
                MessageHandlerImp.getInstance(context).processIncomingMessageE2e(message)
            }
            ReengMessagePacket.SubType.block_user -> {
                val state = message.state
                // A null or empty state is ignored. Otherwise only 1 (block, model status 1) and 0
                // (unblock, model status 2) act, and any other state value is dropped.
                if (!state.isNullOrEmpty()) {
                    var jid = ""

                    // The blocker's id is the from JID up to the first @; when from is null the id
                    // stays empty.
                    val listJid = message.from?.split("@".toRegex())?.dropLastWhile { it.isEmpty() }
                        ?.toTypedArray()
                    if (listJid != null && listJid[0] != null) {
                        jid = listJid[0]
                    }

                    if("1" == message.state){
                        val blockContactModel = BlockContactModel(
                            message.senderName, jid,
                            1
                        )
                        ConversationHandler.getInstance(context).saveBlockerUser(jid, blockContactModel, true)
                        // Posted sticky so that a subscriber registering after this event still
                        // receives the latest BlockContactModel.
                        EventBus.getDefault().postSticky(blockContactModel)
                    }else if("0" == message.state){
                        val blockContactModel = BlockContactModel(
                            message.senderName, jid,
                            2
                        )
                        ConversationHandler.getInstance(context).saveBlockerUser(jid, blockContactModel, false)
                        EventBus.getDefault().postSticky(blockContactModel)
                    }
                }

            }
            ReengMessagePacket.SubType.update -> {

            }
            ReengMessagePacket.SubType.upgrade -> {

            }
            ReengMessagePacket.SubType.inbox_banner -> {

            }
            ReengMessagePacket.SubType.sms_out -> {

            }
            ReengMessagePacket.SubType.sms_in -> {

            }
            ReengMessagePacket.SubType.no_route -> {

            }
            ReengMessagePacket.SubType.event_expired -> {

            }
            ReengMessagePacket.SubType.star_unfollow -> {

            }
            ReengMessagePacket.SubType.sticky_banner -> {

            }
            else -> {
                // Reached by subtypes with no branch of their own; this is the only path that
                // consults the duplicate check.
                Timber.i("receive message: ${message.body}")
                // The check also records the ID, so a packet is remembered even when its type
                // matches none of the handlers below.
                if (!checkDuplicateMessage(message.packetID)) {
                    if (type == ReengMessagePacket.Type.chat) {
                        MessageHandlerImp.getInstance(context).processIncomingMessage(message)
                    } else if(type == ReengMessagePacket.Type.groupchat){
                        // Group packets with a group-configuration subtype go to the conversation
                        // handler instead of the group message handler.
                        if (ReengMessagePacket.SubType.containsConfigGroup(subType)) {
                            ConversationHandler.getInstance(context).handleConfigGroup(message)
                        } else {
                            MessageHandlerImp.getInstance(context).handleIncomingMessageGroup(message)
                        }
                    } else if (type == ReengMessagePacket.Type.offical) {
                        MessageHandlerImp.getInstance(context).handleInComingOAMessage(message)
                    } else if (type == ReengMessagePacket.Type.roomchat){

                    }

                } else {
                    Timber.d("Duplicate packId")
                }
            }
        }
    }

    /**
     * Returns true when the ID is null, so a packet without an ID is never processed, or when the
     * ID is among the last MAX_SIZE recorded IDs. Otherwise it records the ID and returns false.
     * With 100 IDs held, a new ID evicts the oldest before being appended, so a repeat of that
     * evicted ID would pass again. The contains call scans the list linearly.
     */
    private fun checkDuplicateMessage(packId : String?) : Boolean{
        if(packId != null){
            if(listPackIdReceiveSession == null){
                listPackIdReceiveSession = LinkedList<String>()
                listPackIdReceiveSession?.add(packId)
                return false
            }else{
                if(listPackIdReceiveSession?.contains(packId) == true){
                    return true
                }
                if(listPackIdReceiveSession?.size!! >= MAX_SIZE){
                    listPackIdReceiveSession?.pollFirst()
                }
                listPackIdReceiveSession?.addLast(packId)
                return false
            }
        }else{
            return true
        }
    }

    companion object {
        private const val MAX_SIZE = 100
    }

}
