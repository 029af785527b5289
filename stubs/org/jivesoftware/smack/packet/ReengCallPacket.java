// Stand-in for the chat library's org.jivesoftware.smack.packet.ReengCallPacket (the maker's Smack 3 fork): a call signalling message (sub-type call_rtc_2) with the call state, data and settings.
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import org.jivesoftware.smack.model.CallData;
import org.jivesoftware.smack.model.IceServer;
import org.jivesoftware.smack.util.StringUtils;

public class ReengCallPacket extends ReengMessagePacket {

    public enum CallError {
        ringing, trying, busyCall, connected, reconnect, timeOut, endCall, videoEnable, videoDisable,
        connecting, failed, disconnect, close, restartICE, restartSuccess
    }

    public enum RestartReason {
        BW_0, NOT_CONNECTED, BEFORE_FAILED_5s, AFTER_FAILED_5s
    }

    private String caller;
    private String callee;
    private String callSession;
    private CallError callError;
    private CallData callData;
    private ArrayList<IceServer> iceServers;
    private String strangerPosterName;
    private String attrStatus;
    private boolean callConfide;
    private boolean videoCall;
    private boolean onlyAudio;
    private long timeConnect;
    private boolean restartICESuccess;
    private RestartReason restartReason;
    private String settingXML;
    private String countryCode;
    private String languageCode;
    private String nick;
    private String avnoNumber;
    private int calloutGlobal;
    private int callout;
    // call settings from the server, times in ms (0 / null: the client's defaults)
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

    public ReengCallPacket() {
        setType(Type.chat);
        setSubType(SubType.call_rtc_2);
    }

    public String getCaller() { return caller; }
    public void setCaller(String caller) { this.caller = caller; }
    public String getCallee() { return callee; }
    public void setCallee(String callee) { this.callee = callee; }
    public String getCallSession() { return callSession; }
    public void setCallSession(String callSession) { this.callSession = callSession; }
    public CallError getCallError() { return callError; }
    public void setCallError(CallError callError) { this.callError = callError; }
    public CallData getCallData() { return callData; }
    public void setCallData(CallData callData) { this.callData = callData; }
    public ArrayList<IceServer> getIceServers() { return iceServers; }
    public void setIceServers(ArrayList<IceServer> iceServers) { this.iceServers = iceServers; }
    public String getStrangerPosterName() { return strangerPosterName; }
    public void setStrangerPosterName(String strangerPosterName) { this.strangerPosterName = strangerPosterName; }
    public String getAttrStatus() { return attrStatus; }
    public void setAttrStatus(String attrStatus) { this.attrStatus = attrStatus; }
    public boolean isCallConfide() { return callConfide; }
    public void setCallConfide(boolean callConfide) { this.callConfide = callConfide; }
    public boolean isVideoCall() { return videoCall; }
    public void setVideoCall(boolean videoCall) { this.videoCall = videoCall; }
    public boolean isOnlyAudio() { return onlyAudio; }
    public void setOnlyAudio(boolean onlyAudio) { this.onlyAudio = onlyAudio; }
    public long getTimeConnect() { return timeConnect; }
    public void setTimeConnect(long timeConnect) { this.timeConnect = timeConnect; }
    public boolean isRestartICESuccess() { return restartICESuccess; }
    public void setRestartICESuccess(boolean restartICESuccess) { this.restartICESuccess = restartICESuccess; }
    public RestartReason getRestartReason() { return restartReason; }
    public void setRestartReason(RestartReason restartReason) { this.restartReason = restartReason; }
    public String getSettingXML() { return settingXML; }
    public void setSettingXML(String settingXML) { this.settingXML = settingXML; }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    public String getLanguageCode() { return languageCode; }
    public void setLanguageCode(String languageCode) { this.languageCode = languageCode; }
    public String getNick() { return nick; }
    public void setNick(String nick) { this.nick = nick; }
    public String getAvnoNumber() { return avnoNumber; }
    public void setAvnoNumber(String avnoNumber) { this.avnoNumber = avnoNumber; }
    public int getCalloutGlobal() { return calloutGlobal; }
    public void setCalloutGlobal(int calloutGlobal) { this.calloutGlobal = calloutGlobal; }
    public int getCallout() { return callout; }
    public void setCallout(int callout) { this.callout = callout; }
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

    /** The data is a session description offer/answer. */
    public boolean isSdp() {
        return callData != null && "sdp".equals(callData.getType());
    }

    /** The data asks to set the local session description again. */
    public boolean isSetLocalSDP() {
        return callData != null && "set-sdp".equals(callData.getType());
    }

    /** The data lists candidates to remove. */
    public boolean isRemoveCandidate() {
        return callData != null && "remove-candidate".equals(callData.getType());
    }

    @Override
    protected void appendFields(StringBuilder buf) {
        super.appendFields(buf);
        StringUtils.appendElement(buf, "caller", caller);
        StringUtils.appendElement(buf, "callee", callee);
        StringUtils.appendElement(buf, "session", callSession);
        StringUtils.appendElement(buf, "callError", callError);
        CallXml.appendCallData(buf, callData);
        CallXml.appendIceServers(buf, iceServers);
        StringUtils.appendElement(buf, "strangerPosterName", strangerPosterName);
        StringUtils.appendElement(buf, "status", attrStatus);
        if (callConfide) StringUtils.appendElement(buf, "callConfide", 1);
        if (videoCall) StringUtils.appendElement(buf, "video", 1);
        if (onlyAudio) StringUtils.appendElement(buf, "onlyAudio", 1);
        if (timeConnect != 0) StringUtils.appendElement(buf, "timeConnect", timeConnect);
        if (restartICESuccess) StringUtils.appendElement(buf, "restartICESuccess", 1);
        StringUtils.appendElement(buf, "restartReason", restartReason);
        StringUtils.appendElement(buf, "setting", settingXML);
        StringUtils.appendElement(buf, "countryCode", countryCode);
        StringUtils.appendElement(buf, "languageCode", languageCode);
        StringUtils.appendElement(buf, "nick", nick);
        StringUtils.appendElement(buf, "avnoNumber", avnoNumber);
        StringUtils.appendElement(buf, "calloutGlobal", calloutGlobal);
        StringUtils.appendElement(buf, "callout", callout);
        if (enableRestartICE) StringUtils.appendElement(buf, "enableRestartICE", 1);
        if (iceTimeout != 0) StringUtils.appendElement(buf, "iceTimeout", iceTimeout);
        if (restartICEDelay != 0) StringUtils.appendElement(buf, "restartICEDelay", restartICEDelay);
        if (restartICEPeriod != 0) StringUtils.appendElement(buf, "restartICEPeriod", restartICEPeriod);
        if (restartICELoop != 0) StringUtils.appendElement(buf, "restartICELoop", restartICELoop);
        if (zeroBwEndCall != 0) StringUtils.appendElement(buf, "zeroBwEndCall", zeroBwEndCall);
        if (network2failedTime != 0) StringUtils.appendElement(buf, "network2failedTime", network2failedTime);
        if (timedis2recon != 0) StringUtils.appendElement(buf, "timedis2recon", timedis2recon);
        if (timeRestartBw != 0) StringUtils.appendElement(buf, "timeRestartBw", timeRestartBw);
        if (delayRestartOnFailed != 0) StringUtils.appendElement(buf, "delayRestartOnFailed", delayRestartOnFailed);
        StringUtils.appendElement(buf, "bundlePolicy", bundlePolicy);
        StringUtils.appendElement(buf, "rtcpMuxPolicy", rtcpMuxPolicy);
        StringUtils.appendElement(buf, "iceTransportsType", iceTransportsType);
    }
}
