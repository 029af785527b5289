// Stand-in for the chat library's org.jivesoftware.smack.packet.Member (the maker's Smack 3 fork): one member of a group as the group service lists it.
package org.jivesoftware.smack.packet;

public class Member {

    private String jid;
    private String nickName;
    private String avatar;

    public Member(String jid, String nickName, String avatar) {
        this.jid = jid;
        this.nickName = nickName;
        this.avatar = avatar;
    }

    public String getJid() { return jid; }
    public void setJid(String jid) { this.jid = jid; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
}
