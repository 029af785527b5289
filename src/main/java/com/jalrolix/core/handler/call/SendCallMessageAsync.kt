/*
 * Builds a MochaCallMessage from the handler's current call parameters and turns it into a packet
 * through the handler's call message mapping. It then sends the packet on the handler's XMPP
 * manager without awaiting a reply; a failed send is only logged.
 */
package com.jalrolix.core.handler.call

import com.jalrolix.core.model.MochaCallMessage
import com.jalrolix.core.xmpp.GenPacketIDHelper
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.util.TimerHelper
import com.jalrolix.stringee.StringeeIceServer
import java.util.LinkedList
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.model.CallData
import org.jivesoftware.smack.packet.ReengCallPacket.CallError
import timber.log.Timber

/**
 * Sends one call_rtc_2 message of the current call to the partner: this user to the conversation
 * key, with caller, callee and session of the call. Nothing is sent without a call, an account
 * or a conversation.
 */
internal fun sendCallMessageAsync(
    conversation: Conversation?,
    callHandler: CallHandler,
    callError: CallError?,
    iceServers: LinkedList<StringeeIceServer>?,
    restartICE: Boolean,
    callData: CallData?,
    settingXML: String?
) {
    // All three guards run before a packet id is taken, so a call with no init parameters, no own
    // number or no conversation returns silently.
    val param = callHandler.callInitParam ?: return
    val myJidNumber = callHandler.myJidNumber ?: return
    if (conversation == null) return
    val packetId = GenPacketIDHelper.getInstance().getMessagePacketId("8", conversation.type)
    val message = MochaCallMessage(
        myJidNumber, conversation.conversationKey, TimerHelper.getCurrentTime(), packetId, conversation.conversationKey
    )
    message.caller = param.numberCaller
    message.callee = param.numberCallee
    message.callSession = param.callSession
    message.callError = callError
    message.callData = callData
    message.iceServers = CallRTCHelper.convertIceServers(iceServers)
    message.settingXML = settingXML
    val packet = callHandler.callMessageMapping.mapCallMessageToPacket(
        message, conversation, false, param.isVideoCall, callHandler.isOnlyAudio()
    )
    // restartICE only appears in the log and does not change the message. An XMPPException is
    // logged and swallowed, so the caller never learns the send failed.
    try {
        Timber.d("send call message %s restartICE=%s", callError, restartICE)
        callHandler.xmppManager.sendPacketNoWaitResponse(packet)
    } catch (e: XMPPException) {
        Timber.e(e)
    }
}
