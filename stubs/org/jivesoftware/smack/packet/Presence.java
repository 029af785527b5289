// Stand-in for the chat library's org.jivesoftware.smack.packet.Presence (the maker's Smack 3 fork, with its sub-types and server config fields).
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Presence extends Packet {

    public enum Type {
        available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error
    }

    public enum SubType {
        normal, available, foreground, background, deactive, invisible, client_info, new_user,
        contactInfo, change_domain, e2e, change_status, change_avatar, change_operator, change_platform,
        music_info, change_virtual, count_users, change_background, package_info, music_sub, music_unsub,
        feedInfo, updateInfo, strangerLocation, game
    }

    private Type type;
    private SubType subType = SubType.normal;
    private String status;
    private String state;
    private String statePresence = "";
    private String lastAvatar;
    private String operator;
    private String preKey;
    private String contactInfo;
    private int usingDesktop = -1;
    private long timeStamp;
    private long nowSv;
    // change_domain: the server's time and the addresses/switches it hands out.
    private long timeServer;
    private int ssl;
    private String domainMsg;
    private String domainFile;
    private String domainImage;
    private String domainFileV1;
    private String domainImageV1;
    private String mochaApi;
    private int fCallViaFS = -1;
    private String avnoNumber;
    private int calloutGlobalEnable;
    private int callOut;
    private int e2eChatEnable;
    private int e2eCallEnable;

    public Presence(Type type) {
        setType(type);
    }

    public Type getType() { return type; }
    public void setType(Type type) {
        if (type == null) throw new NullPointerException("Type cannot be null");
        this.type = type;
    }
    public SubType getSubType() { return subType; }
    public void setSubType(SubType subType) { this.subType = subType; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getStatePresence() { return statePresence; }
    public void setStatePresence(String statePresence) { this.statePresence = statePresence == null ? "" : statePresence; }
    public String getLastAvatar() { return lastAvatar; }
    public void setLastAvatar(String lastAvatar) { this.lastAvatar = lastAvatar; }
    public String getOperator() { return operator; }
    public void setOperator(String operator) { this.operator = operator; }
    public String getPreKey() { return preKey; }
    public void setPreKey(String preKey) { this.preKey = preKey; }
    public String getContactInfo() { return contactInfo; }
    public void setContactInfo(String contactInfo) { this.contactInfo = contactInfo; }
    public int getUsingDesktop() { return usingDesktop; }
    public void setUsingDesktop(int usingDesktop) { this.usingDesktop = usingDesktop; }
    public long getTimeStamp() { return timeStamp; }
    public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }
    public long getNowSv() { return nowSv; }
    public void setNowSv(long nowSv) { this.nowSv = nowSv; }
    public long getTimeServer() { return timeServer; }
    public void setTimeServer(long timeServer) { this.timeServer = timeServer; }
    public int getSsl() { return ssl; }
    public void setSsl(int ssl) { this.ssl = ssl; }
    public String getDomainMsg() { return domainMsg; }
    public void setDomainMsg(String domainMsg) { this.domainMsg = domainMsg; }
    public String getDomainFile() { return domainFile; }
    public void setDomainFile(String domainFile) { this.domainFile = domainFile; }
    public String getDomainImage() { return domainImage; }
    public void setDomainImage(String domainImage) { this.domainImage = domainImage; }
    public String getDomainFileV1() { return domainFileV1; }
    public void setDomainFileV1(String domainFileV1) { this.domainFileV1 = domainFileV1; }
    public String getDomainImageV1() { return domainImageV1; }
    public void setDomainImageV1(String domainImageV1) { this.domainImageV1 = domainImageV1; }
    public String getMochaApi() { return mochaApi; }
    public void setMochaApi(String mochaApi) { this.mochaApi = mochaApi; }
    public int getFCallViaFS() { return fCallViaFS; }
    public void setFCallViaFS(int fCallViaFS) { this.fCallViaFS = fCallViaFS; }
    public String getAvnoNumber() { return avnoNumber; }
    public void setAvnoNumber(String avnoNumber) { this.avnoNumber = avnoNumber; }
    public int getCalloutGlobalEnable() { return calloutGlobalEnable; }
    public void setCalloutGlobalEnable(int calloutGlobalEnable) { this.calloutGlobalEnable = calloutGlobalEnable; }
    public int getCallOut() { return callOut; }
    public void setCallOut(int callOut) { this.callOut = callOut; }
    public int getE2eChatEnable() { return e2eChatEnable; }
    public void setE2eChatEnable(int e2eChatEnable) { this.e2eChatEnable = e2eChatEnable; }
    public int getE2eCallEnable() { return e2eCallEnable; }
    public void setE2eCallEnable(int e2eCallEnable) { this.e2eCallEnable = e2eCallEnable; }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<presence");
        appendCommonAttributes(buf);
        if (type != Type.available) StringUtils.appendAttribute(buf, "type", type);
        StringUtils.appendAttribute(buf, "subtype", subType);
        buf.append('>');
        StringUtils.appendElement(buf, "status", status);
        StringUtils.appendElement(buf, "state", state);
        if (!statePresence.isEmpty()) StringUtils.appendElement(buf, "statePresence", statePresence);
        StringUtils.appendElement(buf, "lastAvatar", lastAvatar);
        StringUtils.appendElement(buf, "operator", operator);
        StringUtils.appendElement(buf, "preKey", preKey);
        StringUtils.appendElement(buf, "contactInfo", contactInfo);
        if (usingDesktop != -1) StringUtils.appendElement(buf, "usingDesktop", usingDesktop);
        if (timeStamp != 0) StringUtils.appendElement(buf, "timestamp", timeStamp);
        if (nowSv != 0) StringUtils.appendElement(buf, "nowSv", nowSv);
        if (subType == SubType.change_domain) {
            StringUtils.appendElement(buf, "timeServer", timeServer);
            StringUtils.appendElement(buf, "ssl", ssl);
            StringUtils.appendElement(buf, "domainMsg", domainMsg);
            StringUtils.appendElement(buf, "domainFile", domainFile);
            StringUtils.appendElement(buf, "domainImage", domainImage);
            StringUtils.appendElement(buf, "domainFileV1", domainFileV1);
            StringUtils.appendElement(buf, "domainImageV1", domainImageV1);
            StringUtils.appendElement(buf, "mochaApi", mochaApi);
            StringUtils.appendElement(buf, "fCallViaFS", fCallViaFS);
            StringUtils.appendElement(buf, "avnoNumber", avnoNumber);
            StringUtils.appendElement(buf, "calloutGlobalEnable", calloutGlobalEnable);
            StringUtils.appendElement(buf, "callOut", callOut);
            StringUtils.appendElement(buf, "e2eChatEnable", e2eChatEnable);
            StringUtils.appendElement(buf, "e2eCallEnable", e2eCallEnable);
        }
        appendError(buf);
        buf.append("</presence>");
        return buf.toString();
    }
}
