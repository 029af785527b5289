/*
 * Extends Message with call signalling fields. The constructor fills the inherited sender, time,
 * packet id and conversation key, while receiver is kept only in this class and has no setter. The
 * other fields are plain properties: the call's identity and error, ICE and restart settings that
 * mirror CallInitParam's fields, and the call-out fields. The only derived value is getIceServers,
 * which converts the Stringee list when no packet-form list was set.
 */
package com.jalrolix.core.model;

import com.jalrolix.core.handler.call.CallRTCHelper;
import com.jalrolix.database.entity.Message;
import com.jalrolix.stringee.StringeeIceServer;

import org.jivesoftware.smack.model.CallData;
import org.jivesoftware.smack.model.IceServer;
import org.jivesoftware.smack.packet.ReengCallOutPacket;
import org.jivesoftware.smack.packet.ReengCallPacket;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A call signalling message (call_rtc_2, call_out/call_in) and the call history entry it leaves
 * in a conversation.
 */
public class MochaCallMessage extends Message {
    /**
     * receiver is set once in the constructor and has no setter; the sender goes to the inherited
     * Message field instead.
     */
    private String receiver;
    /**
     * sendCallMessageAsync sets the sender to this user's number but takes caller and callee from
     * CallInitParam, so sender and caller are separate values and need not match.
     */
    private String caller;
    private String callee;
    private String callSession;
    /**
     * callError is null unless set; sendCallMessageAsync copies its callError argument here, so a
     * null argument sends a message with no error.
     */
    private ReengCallPacket.CallError callError;
    private CallData callData;
    /**
     * Both ICE lists start null; setting one neither clears nor converts the other.
     */
    private ArrayList<IceServer> iceServers;
    private LinkedList<StringeeIceServer> stringeeIceServers;
    private String settingXML;
    private long timeConnect;
    private boolean restartICESuccess;
    private ReengCallPacket.RestartReason restartReason;

    /**
     * These restart-ICE fields have the same names and types as CallInitParam's and are stored
     * unchecked; this class has no validity check for them.
     */
    private boolean enableRestartICE;
    private int iceTimeout;
    private long restartICEDelay;
    private long restartICEPeriod;
    private int restartICELoop;
    private long zeroBwEndCall;
    private long network2failedTime;
    private long timedis2recon;
    private long timeRestartBw;
    private long delayRestartOnFailed;
    private String bundlePolicy;
    private String rtcpMuxPolicy;
    private String iceTransportsType;

    /**
     * The call-out fields hold the call_out/call_in type, status and data. sendCallMessageAsync
     * leaves them null or false.
     */
    private ReengCallOutPacket.CallOutType callOutType;
    private ReengCallOutPacket.CallStatus callOutStatus;
    private String callOutData;
    private boolean enableCallViaFs;
    private boolean callIn;

    /**
     * sender and receiver are the two numbers of the packet; conversationKey is the partner.
     */
    public MochaCallMessage(String sender, String receiver, long time, String packetId, String conversationKey) {
        // Only receiver is stored in this class; sender, time, packet id and conversation key go
        // through the inherited setters. sendCallMessageAsync passes the conversation key as both
        // receiver and conversationKey.
        super();
        setSenderNumber(sender);
        this.receiver = receiver;
        setTime(time);
        setPacketId(packetId);
        setConversationKey(conversationKey);
    }

    public String getReceiver() { return receiver; }
    public String getCaller() { return caller; }
    public void setCaller(String caller) { this.caller = caller; }
    public String getCallee() { return callee; }
    public void setCallee(String callee) { this.callee = callee; }
    public String getCallSession() { return callSession; }
    public void setCallSession(String callSession) { this.callSession = callSession; }
    public ReengCallPacket.CallError getCallError() { return callError; }
    public void setCallError(ReengCallPacket.CallError callError) { this.callError = callError; }
    public CallData getCallData() { return callData; }
    public void setCallData(CallData callData) { this.callData = callData; }

    /**
     * The ICE servers in packet form; for a call-out message they come from the Stringee list.
     */
    public ArrayList<IceServer> getIceServers() {
        // The result is not stored back into iceServers, so each call converts again. A set
        // iceServers list always wins, and when both lists are null the result is null.
        if (iceServers == null && stringeeIceServers != null) {
            return CallRTCHelper.convertIceServers(stringeeIceServers);
        }
        return iceServers;
    }
    /**
     * Setting iceServers, even to an empty list, hides stringeeIceServers from getIceServers; only
     * null lets the fallback run.
     */
    public void setIceServers(ArrayList<IceServer> iceServers) { this.iceServers = iceServers; }
    public LinkedList<StringeeIceServer> getStringeeIceServers() { return stringeeIceServers; }
    public void setStringeeIceServers(LinkedList<StringeeIceServer> stringeeIceServers) { this.stringeeIceServers = stringeeIceServers; }
    public String getSettingXML() { return settingXML; }
    public void setSettingXML(String settingXML) { this.settingXML = settingXML; }
    public long getTimeConnect() { return timeConnect; }
    public void setTimeConnect(long timeConnect) { this.timeConnect = timeConnect; }
    public boolean isRestartICESuccess() { return restartICESuccess; }
    public void setRestartICESuccess(boolean restartICESuccess) { this.restartICESuccess = restartICESuccess; }
    /**
     * restartReason and restartICESuccess are independent; setting a reason does not mark success.
     */
    public ReengCallPacket.RestartReason getRestartReason() { return restartReason; }
    public void setRestartReason(ReengCallPacket.RestartReason restartReason) { this.restartReason = restartReason; }

    public boolean isEnableRestartICE() { return enableRestartICE; }
    public void setEnableRestartICE(boolean enableRestartICE) { this.enableRestartICE = enableRestartICE; }
    public int getIceTimeout() { return iceTimeout; }
    public void setIceTimeout(int iceTimeout) { this.iceTimeout = iceTimeout; }
    public long getRestartICEDelay() { return restartICEDelay; }
    public void setRestartICEDelay(long restartICEDelay) { this.restartICEDelay = restartICEDelay; }
    public long getRestartICEPeriod() { return restartICEPeriod; }
    public void setRestartICEPeriod(long restartICEPeriod) { this.restartICEPeriod = restartICEPeriod; }
    public int getRestartICELoop() { return restartICELoop; }
    public void setRestartICELoop(int restartICELoop) { this.restartICELoop = restartICELoop; }
    public long getZeroBwEndCall() { return zeroBwEndCall; }
    public void setZeroBwEndCall(long zeroBwEndCall) { this.zeroBwEndCall = zeroBwEndCall; }
    public long getNetwork2failedTime() { return network2failedTime; }
    public void setNetwork2failedTime(long network2failedTime) { this.network2failedTime = network2failedTime; }
    public long getTimedis2recon() { return timedis2recon; }
    public void setTimedis2recon(long timedis2recon) { this.timedis2recon = timedis2recon; }
    public long getTimeRestartBw() { return timeRestartBw; }
    public void setTimeRestartBw(long timeRestartBw) { this.timeRestartBw = timeRestartBw; }
    public long getDelayRestartOnFailed() { return delayRestartOnFailed; }
    public void setDelayRestartOnFailed(long delayRestartOnFailed) { this.delayRestartOnFailed = delayRestartOnFailed; }
    public String getBundlePolicy() { return bundlePolicy; }
    public void setBundlePolicy(String bundlePolicy) { this.bundlePolicy = bundlePolicy; }
    public String getRtcpMuxPolicy() { return rtcpMuxPolicy; }
    public void setRtcpMuxPolicy(String rtcpMuxPolicy) { this.rtcpMuxPolicy = rtcpMuxPolicy; }
    public String getIceTransportsType() { return iceTransportsType; }
    public void setIceTransportsType(String iceTransportsType) { this.iceTransportsType = iceTransportsType; }

    public ReengCallOutPacket.CallOutType getCallOutType() { return callOutType; }
    public void setCallOutType(ReengCallOutPacket.CallOutType callOutType) { this.callOutType = callOutType; }
    public ReengCallOutPacket.CallStatus getCallOutStatus() { return callOutStatus; }
    public void setCallOutStatus(ReengCallOutPacket.CallStatus callOutStatus) { this.callOutStatus = callOutStatus; }
    public String getCallOutData() { return callOutData; }
    public void setCallOutData(String callOutData) { this.callOutData = callOutData; }
    /**
     * enableCallViaFs is a plain flag here; nothing in this class ties it to CallInitParam's
     * fcallviafs value.
     */
    public boolean isEnableCallViaFs() { return enableCallViaFs; }
    public void setEnableCallViaFs(boolean enableCallViaFs) { this.enableCallViaFs = enableCallViaFs; }
    /** True when this device answers the call-out (packet subtype call_in). */
    public boolean isCallIn() { return callIn; }
    public void setCallIn(boolean callIn) { this.callIn = callIn; }
}
