/*
 * Converts call messages to and from XMPP call packets, filling in account identity, operator and
 * call-out settings from the two injected handlers. Outgoing WebRTC call signalling is built by
 * mapCallMessageToPacket. Incoming packets become a MochaCallMessage through
 * mapPacketToCallMessage. Call-in and call-out messages are built by mapCallOutMessageToPacket. A
 * synchronized map keyed by packet id records each call request sent, so a reply carrying the same
 * id can be tied back to it. The WebRTC mapping needs a loaded account and will throw without one,
 * while the call-out mapping returns null instead.
 */
package com.jalrolix.core.handler.call

import com.jalrolix.core.handler.ConfigHandler
import com.jalrolix.core.handler.ReengAccountHandler
import com.jalrolix.core.model.MochaCallMessage
import com.jalrolix.core.xmpp.XMPPManager
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.common.MochaSDKManager

import org.jivesoftware.smack.packet.ReengCallOutPacket
import org.jivesoftware.smack.packet.ReengCallPacket
import org.jivesoftware.smack.packet.ReengMessagePacket

class CallMessageMapping(
    private val configHandler: ConfigHandler,
    private val reengAccountHandler: ReengAccountHandler
) {
    /**
     * Builds a chat-type packet with subtype call_rtc_2 and cState 1, copying signalling fields
     * from the message and taking device and account settings from the handlers and the SDK
     * manager.
     */
    fun mapCallMessageToPacket(
        callMessage: MochaCallMessage,
        conversation: Conversation,
        callConfide: Boolean,
        videoCall: Boolean,
        onlyAudio: Boolean
    ): ReengCallPacket {
        val packet = ReengCallPacket()
        packet.cState = 1
        packet.packetID = callMessage.packetId
        packet.isCallConfide = callConfide
        packet.isVideoCall = videoCall
        packet.isOnlyAudio = onlyAudio
        packet.timeConnect = callMessage.timeConnect
        packet.isRestartICESuccess = callMessage.isRestartICESuccess
        packet.settingXML = callMessage.settingXML
        packet.restartReason = callMessage.restartReason
        // reengAccount is dereferenced with !!, here and for the nick two lines below, so calling
        // this with no account loaded throws NullPointerException.
        packet.countryCode = reengAccountHandler.reengAccount!!.countryCode
        packet.languageCode = MochaSDKManager.getInstance().languageCode
        packet.nick = reengAccountHandler.reengAccount!!.userName
        packet.avnoNumber = configHandler.avnoNumber
        // This subtype is the one mapPacketToCallMessage checks before it copies caller, callee,
        // call data, ICE servers and session back out of a received packet.
        packet.subType = ReengMessagePacket.SubType.call_rtc_2
        packet.caller = callMessage.getCaller()
        packet.callee = callMessage.getCallee()
        packet.callError = callMessage.callError
        packet.callData = callMessage.callData
        packet.callSession = callMessage.getCallSession()

        packet.iceServers = callMessage.getIceServers()
        packet.setCalloutGlobal(configHandler.callOutGlobalState)
        packet.setCallout(configHandler.calloutState)
        packet.fromOpr = configHandler.operator
        packet.type = ReengMessagePacket.Type.chat
        // The recipient is the conversation key with XMPPManager.xmppResource appended directly,
        // with no separator added here.
        packet.to = callMessage.conversationKey + XMPPManager.xmppResource
        return packet
    }

    /**
     * Turns a received call packet into an incoming message with direction 1 and type CALL,
     * addressed from the partner to this account's number.
     */
    fun mapPacketToCallMessage(
        packet: ReengCallPacket,
        conversation: Conversation
    ): MochaCallMessage {
        val from: String
        // For chat packets the partner comes from the conversation key, which must be non-null
        // because of !!. For any other type it comes from packet.sender. The same value is passed
        // as both the first and last constructor argument.
        if (packet.type == ReengMessagePacket.Type.chat) {
            val key: String = conversation.conversationKey!!
            from = key
        } else {
            from = packet.sender
        }
        // myNumber!! throws if this account has no number yet.
        val to = reengAccountHandler.myNumber!!
        val message = MochaCallMessage(from, to, packet.timeSend, packet.packetID, from)
        message.conversationId = conversation.id
        message.direction = 1
        // These ICE-restart and network tuning values are copied for every subtype, unlike the
        // call details below.
        message.isEnableRestartICE = packet.isEnableRestartICE()
        message.iceTimeout = packet.iceTimeout
        message.restartICEDelay = packet.restartICEDelay
        message.restartICEPeriod = packet.restartICEPeriod
        message.restartICELoop = packet.restartICELoop
        message.zeroBwEndCall = packet.zeroBwEndCall
        message.network2failedTime = packet.network2failedTime
        message.timedis2recon = packet.timedis2recon
        message.timeRestartBw = packet.timeRestartBw
        message.delayRestartOnFailed = packet.delayRestartOnFailed
        message.bundlePolicy = packet.bundlePolicy
        message.rtcpMuxPolicy = packet.rtcpMuxPolicy
        message.iceTransportsType = packet.iceTransportsType
        message.messageType = Message.CALL

        val subtype = packet.subType
        // Only call_rtc_2 packets set status 3 and copy caller, callee, error, data, ICE servers
        // and session. Other subtypes leave them at the constructor defaults.
        if (subtype == ReengMessagePacket.SubType.call_rtc_2) {
            message.status = 3
            message.setCaller(packet.caller)
            message.setCallee(packet.callee)
            message.setCallError(packet.callError)
            message.setCallData(packet.callData)
            message.setIceServers(packet.iceServers)
            message.setCallSession(packet.callSession)
        }
        return message
    }

    /**
     * Builds a call_in or call_out packet for the conversation. It returns null before creating
     * anything when no account is loaded.
     */
    fun mapCallOutMessageToPacket(
        mochaCallMessage: MochaCallMessage,
        conversation: Conversation
    ): ReengCallOutPacket? {
        val myAccount = reengAccountHandler.reengAccount ?: return null
        val packet = ReengCallOutPacket()
        packet.packetID = mochaCallMessage.packetId
        packet.timeConnect = mochaCallMessage.timeConnect

        packet.countryCode = reengAccountHandler.reengAccount?.countryCode
        packet.languageCode = MochaSDKManager.getInstance().languageCode
        packet.type = ReengMessagePacket.Type.chat
        packet.to = mochaCallMessage.conversationKey + XMPPManager.xmppResource

        // isCallIn picks call_in, and every other message is sent as call_out.
        if (mochaCallMessage.isCallIn) {
            packet.subType = ReengMessagePacket.SubType.call_in
        } else {
            packet.subType = ReengMessagePacket.SubType.call_out
        }
        packet.avnoNumber = configHandler.avnoNumber
        packet.caller = mochaCallMessage.caller
        packet.callee = mochaCallMessage.callee
        packet.callOutType = mochaCallMessage.callOutType
        packet.callStatus = mochaCallMessage.callOutStatus
        packet.callOutData = mochaCallMessage.callOutData
        packet.callSession = mochaCallMessage.callSession

        packet.iceServers = mochaCallMessage.iceServers
        packet.isRestartICESuccess = mochaCallMessage.isRestartICESuccess
        packet.restartReason = mochaCallMessage.restartReason
        packet.isCallViaFS = mochaCallMessage.isEnableCallViaFs

        packet.setCalloutGlobal(configHandler.callOutGlobalState)
        packet.setCallout(configHandler.calloutState)
        return packet
    }

    /**
     * One call request this client sent: partner number, video, optional data and error, call-out
     * and whether it starts a call.
     */
    class SentCallPacket(
        val number: String, val isVideo: Boolean, val callData: String?, val callError: String?,
        val isCallOut: Boolean, val isStartCall: Boolean
    )

    /**
     * Maps a sent packet id to the request it carried. A second add with the same id replaces the
     * first entry.
     */
    private val sentPacketIds = HashMap<String, SentCallPacket>()

    /**
     * Records the packet id of a call request, so a reply carrying that id can be matched to it.
     */
    fun addPacketId(
        packetId: String, number: String, isVideo: Boolean, callData: String?, callError: String?,
        isCallOut: Boolean, isStartCall: Boolean
    ) {
        /**
         * HashMap is not thread-safe, so each write locks on the map itself, and any reader must
         * take the same lock.
         */
        synchronized(sentPacketIds) {
            sentPacketIds[packetId] = SentCallPacket(number, isVideo, callData, callError, isCallOut, isStartCall)
        }
    }
}
