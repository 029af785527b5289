// Stand-in for the chat library's org.jivesoftware.smack.packet.Authentication (the maker's Smack 3 fork): the non-SASL login IQ (jabber:iq:auth), by token or by one-time code.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Authentication extends IQ {

    public static final String NAMESPACE = "jabber:iq:auth";

    private String username;
    private String password;
    private String token;
    private String resource;
    private String mechanism;
    private String revision;
    private String countryCode;
    private String prekey;
    private boolean dev;

    public Authentication() {
        setType(Type.SET);
    }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getResource() { return resource; }
    public void setResource(String resource) { this.resource = resource; }
    public String getMechanism() { return mechanism; }
    public void setMechanism(String mechanism) { this.mechanism = mechanism; }
    public String getRevision() { return revision; }
    public void setRevision(String revision) { this.revision = revision; }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    public String getPrekey() { return prekey; }
    public void setPrekey(String prekey) { this.prekey = prekey; }
    public boolean isDev() { return dev; }
    public void setDev(boolean dev) { this.dev = dev; }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query");
        StringUtils.appendAttribute(buf, "xmlns", NAMESPACE);
        buf.append('>');
        StringUtils.appendElement(buf, "username", username);
        StringUtils.appendElement(buf, "password", password);
        StringUtils.appendElement(buf, "token", token);
        StringUtils.appendElement(buf, "resource", resource);
        StringUtils.appendElement(buf, "mechanism", mechanism);
        StringUtils.appendElement(buf, "revision", revision);
        StringUtils.appendElement(buf, "countryCode", countryCode);
        StringUtils.appendElement(buf, "prekey", prekey);
        if (dev) StringUtils.appendElement(buf, "dev", 1);
        buf.append("</query>");
        return buf.toString();
    }
}
