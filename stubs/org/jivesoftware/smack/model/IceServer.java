// Stand-in for the chat library's org.jivesoftware.smack.model.IceServer (the maker's Smack 3 fork): one STUN/TURN server handed out for a call.
package org.jivesoftware.smack.model;

public class IceServer {

    private String user;
    private String credential;
    private String domain;

    public IceServer(String user, String credential, String domain) {
        this.user = user;
        this.credential = credential;
        this.domain = domain;
    }

    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getCredential() { return credential; }
    public void setCredential(String credential) { this.credential = credential; }
    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
}
