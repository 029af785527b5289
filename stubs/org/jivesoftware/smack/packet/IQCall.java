// Stand-in for the chat library's org.jivesoftware.smack.packet.IQCall (the maker's Smack 3 fork): the call set-up IQ (mocha:iq:initcall...) and its answer with ICE servers and codecs.
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import org.jivesoftware.smack.model.IceServer;
import org.jivesoftware.smack.util.StringUtils;

public class IQCall extends IQ {

    private final String nameSpace;
    private String callSession;
    private String caller;
    private String callee;
    private boolean video;
    private String virtual;
    private String language;
    private String country;
    private String platform;
    private String revision;
    private String osVersion;
    private String toOpr;
    private String fromOpr;
    private int isCalloutGlobal;
    private int isCallout;
    // answer
    private String errorCode;
    private ArrayList<IceServer> iceServers;
    private String codecPrefs;
    private String codecVideoPrefs;

    public IQCall(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public String getNameSpace() { return nameSpace; }
    public String getCallSession() { return callSession; }
    public void setCallSession(String callSession) { this.callSession = callSession; }
    public String getCaller() { return caller; }
    public void setCaller(String caller) { this.caller = caller; }
    public String getCallee() { return callee; }
    public void setCallee(String callee) { this.callee = callee; }
    public boolean isVideo() { return video; }
    public void setVideo(boolean video) { this.video = video; }
    public String getVirtual() { return virtual; }
    public void setVirtual(String virtual) { this.virtual = virtual; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getPlatform() { return platform; }
    public void setPlatform(String platform) { this.platform = platform; }
    public String getRevision() { return revision; }
    public void setRevision(String revision) { this.revision = revision; }
    public String getOsVersion() { return osVersion; }
    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
    public String getToOpr() { return toOpr; }
    public void setToOpr(String toOpr) { this.toOpr = toOpr; }
    public String getFromOpr() { return fromOpr; }
    public void setFromOpr(String fromOpr) { this.fromOpr = fromOpr; }
    public int getIsCalloutGlobal() { return isCalloutGlobal; }
    public void setIsCalloutGlobal(int isCalloutGlobal) { this.isCalloutGlobal = isCalloutGlobal; }
    public int getIsCallout() { return isCallout; }
    public void setIsCallout(int isCallout) { this.isCallout = isCallout; }
    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
    public ArrayList<IceServer> getIceServers() { return iceServers; }
    public void setIceServers(ArrayList<IceServer> iceServers) { this.iceServers = iceServers; }
    public String getCodecPrefs() { return codecPrefs; }
    public void setCodecPrefs(String codecPrefs) { this.codecPrefs = codecPrefs; }
    public String getCodecVideoPrefs() { return codecVideoPrefs; }
    public void setCodecVideoPrefs(String codecVideoPrefs) { this.codecVideoPrefs = codecVideoPrefs; }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query");
        StringUtils.appendAttribute(buf, "xmlns", nameSpace);
        buf.append('>');
        StringUtils.appendElement(buf, "session", callSession);
        StringUtils.appendElement(buf, "caller", caller);
        StringUtils.appendElement(buf, "callee", callee);
        StringUtils.appendElement(buf, "video", video ? 1 : 0);
        StringUtils.appendElement(buf, "virtual", virtual);
        StringUtils.appendElement(buf, "language", language);
        StringUtils.appendElement(buf, "country", country);
        StringUtils.appendElement(buf, "platform", platform);
        StringUtils.appendElement(buf, "revision", revision);
        StringUtils.appendElement(buf, "os_version", osVersion);
        StringUtils.appendElement(buf, "toOpr", toOpr);
        StringUtils.appendElement(buf, "fromOpr", fromOpr);
        StringUtils.appendElement(buf, "isCalloutGlobal", isCalloutGlobal);
        StringUtils.appendElement(buf, "isCallout", isCallout);
        StringUtils.appendElement(buf, "errorCode", errorCode);
        CallXml.appendIceServers(buf, iceServers);
        StringUtils.appendElement(buf, "codecPrefs", codecPrefs);
        StringUtils.appendElement(buf, "codecVideoPrefs", codecVideoPrefs);
        buf.append("</query>");
        return buf.toString();
    }
}
