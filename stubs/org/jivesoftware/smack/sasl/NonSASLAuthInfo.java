// Stand-in for the chat library's org.jivesoftware.smack.sasl.NonSASLAuthInfo (the maker's Smack 3 fork): the server's answer to a non-SASL login, carrying the session token and the user's uuid.
package org.jivesoftware.smack.sasl;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class NonSASLAuthInfo extends IQ {

    private String token;
    private String uuid;

    public NonSASLAuthInfo() {
        setType(Type.RESULT);
    }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"jabber:iq:auth\">");
        StringUtils.appendElement(buf, "token", token);
        StringUtils.appendElement(buf, "uuid", uuid);
        buf.append("</query>");
        return buf.toString();
    }
}
