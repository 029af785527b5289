package com.jalrolix.mochasdknew.backup_restore;

/**
 * The conversation line of a backup file (written after a leading "1"). type is the conversation
 * type plus 100; numbers and admins are comma-joined numbers.
 */
public class BackupConversationModel {
    private String name;
    private int state;
    private int type;
    private String svId;
    private String numbers;
    private int unread;
    private long tChange;
    private String draft;
    private String avt;
    private String admins;
    private int cls;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getSvId() { return svId; }
    public void setSvId(String svId) { this.svId = svId; }
    public String getNumbers() { return numbers; }
    public void setNumbers(String numbers) { this.numbers = numbers; }
    public int getUnread() { return unread; }
    public void setUnread(int unread) { this.unread = unread; }
    public long gettChange() { return tChange; }
    public void settChange(long tChange) { this.tChange = tChange; }
    public String getDraft() { return draft; }
    public void setDraft(String draft) { this.draft = draft; }
    public String getAvt() { return avt; }
    public void setAvt(String avt) { this.avt = avt; }
    public String getAdmins() { return admins; }
    public void setAdmins(String admins) { this.admins = admins; }
    public int getCls() { return cls; }
    public void setCls(int cls) { this.cls = cls; }
}
