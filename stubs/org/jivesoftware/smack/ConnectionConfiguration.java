// Stand-in for the chat library's org.jivesoftware.smack.ConnectionConfiguration (the maker's Smack 3 fork, with the token-login fields userName/token/countryCode/prekey/isDev/revision).
package org.jivesoftware.smack;

import javax.net.SocketFactory;

public class ConnectionConfiguration implements Cloneable {

    public enum SecurityMode {
        /** TLS is required. */
        required,
        /** TLS is used. */
        enabled,
        /** Plain text only. */
        disabled
    }

    private final String host;
    private final int port;
    private final String serviceName;
    private String resource = "Smack";
    private boolean reconnectionAllowed = true;
    private boolean saslAuthenticationEnabled = true;
    /**
     * Stored only: nothing in this stub negotiates TLS, so every mode gives a plain-text link,
     * unlike Smack, which sets up TLS when this mode asks for it.
     */
    private SecurityMode securityMode = SecurityMode.enabled;
    /**
     * Stored only: SocketTransport opens a bare new Socket and never reads this factory, unlike
     * Smack, whose connection creates its socket with the configured factory when one is set.
     */
    private SocketFactory socketFactory;
    private boolean rosterLoadedAtLogin = true;
    private boolean sendPresence = true;
    // token login
    private String userName;
    private String token;
    private String countryCode;
    private String prekey;
    private boolean dev;
    private String revision;

    public ConnectionConfiguration(String host, int port, String serviceName) {
        this.host = host;
        this.port = port;
        this.serviceName = serviceName;
    }

    public String getHost() { return host; }
    public int getPort() { return port; }
    public String getServiceName() { return serviceName; }
    public String getResource() { return resource; }
    public void setResource(String resource) { this.resource = resource; }
    public boolean isReconnectionAllowed() { return reconnectionAllowed; }
    public void setReconnectionAllowed(boolean reconnectionAllowed) { this.reconnectionAllowed = reconnectionAllowed; }
    public boolean isSASLAuthenticationEnabled() { return saslAuthenticationEnabled; }
    public void setSASLAuthenticationEnabled(boolean enabled) { this.saslAuthenticationEnabled = enabled; }
    public SecurityMode getSecurityMode() { return securityMode; }
    public void setSecurityMode(SecurityMode securityMode) { this.securityMode = securityMode; }
    public SocketFactory getSocketFactory() { return socketFactory; }
    public void setSocketFactory(SocketFactory socketFactory) { this.socketFactory = socketFactory; }
    public boolean isRosterLoadedAtLogin() { return rosterLoadedAtLogin; }
    public void setRosterLoadedAtLogin(boolean rosterLoadedAtLogin) { this.rosterLoadedAtLogin = rosterLoadedAtLogin; }
    public boolean isSendPresence() { return sendPresence; }
    public void setSendPresence(boolean sendPresence) { this.sendPresence = sendPresence; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    public String getPrekey() { return prekey; }
    public void setPrekey(String prekey) { this.prekey = prekey; }
    public boolean isDev() { return dev; }
    public void setDev(boolean dev) { this.dev = dev; }
    public String getRevision() { return revision; }
    public void setRevision(String revision) { this.revision = revision; }
}
