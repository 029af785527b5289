package com.jalrolix.mochasdknew.model;

/**
 * A member tagged with @ in a group text message. Serialized with Gson into the message's tag
 * content; contactName is only the name shown on this device.
 */
public class TagMember {
    private String msisdn;
    private String name;
    private String tagName;
    private transient String contactName;

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    /**
     * A tap on a tagged name: the member's number and the name shown.
     */
    public interface OnClickTag {
        void onClickUser(String id, String name);
    }
}
