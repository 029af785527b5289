// Stand-in for the chat library's org.jivesoftware.smack.packet.ReengCallOutPacket (the maker's Smack 3 fork): signalling for a call to a phone line (sub-types call_out / call_in).
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import org.jivesoftware.smack.model.IceServer;
import org.jivesoftware.smack.util.StringUtils;

public class ReengCallOutPacket extends ReengMessagePacket {

    public enum CallOutType {
        invite, data_sdp, data_canditate, receive_status, stop_call
    }

    public enum CallStatus {
        callOut, trying, ringing, local_ringing, response, busyhere, notFound, notAnswer, timeout,
        connecting, failed, disconnect, close, restartICE, restartSuccess
    }

    private String caller;
    private String callee;
    private String callSession;
    private CallOutType callOutType;
    private CallStatus callStatus;
    private String callOutData;
    private ArrayList<IceServer> iceServers;
    private long timeConnect;
    private String countryCode;
    private String languageCode;
    private String avnoNumber;
    private boolean restartICESuccess;
    private ReengCallPacket.RestartReason restartReason;
    private boolean callViaFS;
    private boolean videoCall;
    private int calloutGlobal;
    private int callout;

    public ReengCallOutPacket() {
        setType(Type.chat);
        setSubType(SubType.call_out);
    }

    public String getCaller() { return caller; }
    public void setCaller(String caller) { this.caller = caller; }
    public String getCallee() { return callee; }
    public void setCallee(String callee) { this.callee = callee; }
    public String getCallSession() { return callSession; }
    public void setCallSession(String callSession) { this.callSession = callSession; }
    public CallOutType getCallOutType() { return callOutType; }
    public void setCallOutType(CallOutType callOutType) { this.callOutType = callOutType; }
    public CallStatus getCallStatus() { return callStatus; }
    public void setCallStatus(CallStatus callStatus) { this.callStatus = callStatus; }
    public String getCallOutData() { return callOutData; }
    public void setCallOutData(String callOutData) { this.callOutData = callOutData; }
    public ArrayList<IceServer> getIceServers() { return iceServers; }
    public void setIceServers(ArrayList<IceServer> iceServers) { this.iceServers = iceServers; }
    public long getTimeConnect() { return timeConnect; }
    public void setTimeConnect(long timeConnect) { this.timeConnect = timeConnect; }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    public String getLanguageCode() { return languageCode; }
    public void setLanguageCode(String languageCode) { this.languageCode = languageCode; }
    public String getAvnoNumber() { return avnoNumber; }
    public void setAvnoNumber(String avnoNumber) { this.avnoNumber = avnoNumber; }
    public boolean isRestartICESuccess() { return restartICESuccess; }
    public void setRestartICESuccess(boolean restartICESuccess) { this.restartICESuccess = restartICESuccess; }
    public ReengCallPacket.RestartReason getRestartReason() { return restartReason; }
    public void setRestartReason(ReengCallPacket.RestartReason restartReason) { this.restartReason = restartReason; }
    public boolean isCallViaFS() { return callViaFS; }
    public void setCallViaFS(boolean callViaFS) { this.callViaFS = callViaFS; }
    public boolean isVideoCall() { return videoCall; }
    public void setVideoCall(boolean videoCall) { this.videoCall = videoCall; }
    public int getCalloutGlobal() { return calloutGlobal; }
    public void setCalloutGlobal(int calloutGlobal) { this.calloutGlobal = calloutGlobal; }
    public int getCallout() { return callout; }
    public void setCallout(int callout) { this.callout = callout; }

    @Override
    protected void appendFields(StringBuilder buf) {
        super.appendFields(buf);
        StringUtils.appendElement(buf, "caller", caller);
        StringUtils.appendElement(buf, "callee", callee);
        StringUtils.appendElement(buf, "session", callSession);
        StringUtils.appendElement(buf, "callOutType", callOutType);
        StringUtils.appendElement(buf, "callStatus", callStatus);
        StringUtils.appendElement(buf, "callOutData", callOutData);
        CallXml.appendIceServers(buf, iceServers);
        if (timeConnect != 0) StringUtils.appendElement(buf, "timeConnect", timeConnect);
        StringUtils.appendElement(buf, "countryCode", countryCode);
        StringUtils.appendElement(buf, "languageCode", languageCode);
        StringUtils.appendElement(buf, "avnoNumber", avnoNumber);
        if (restartICESuccess) StringUtils.appendElement(buf, "restartICESuccess", 1);
        StringUtils.appendElement(buf, "restartReason", restartReason);
        if (callViaFS) StringUtils.appendElement(buf, "callViaFS", 1);
        if (videoCall) StringUtils.appendElement(buf, "video", 1);
        StringUtils.appendElement(buf, "calloutGlobal", calloutGlobal);
        StringUtils.appendElement(buf, "callout", callout);
    }
}
