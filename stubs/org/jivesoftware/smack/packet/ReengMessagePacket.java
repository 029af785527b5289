// Stand-in for the chat library's org.jivesoftware.smack.packet.ReengMessagePacket (the maker's Smack 3 fork): the chat message stanza with its type, sub-type and payload fields.
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import org.jivesoftware.smack.util.StringUtils;

public class ReengMessagePacket extends Packet {

    public enum Type {
        chat, groupchat, offical, roomchat, event, normal, error
    }

    public enum SubType {
        empty, normal, text, image, voicemail, file_2, contact, location, sharevideov2, image_link, deeplink,
        voicesticker, vote, enable_e2e, restore, typing, event, config, setconfig, delconfig, block_user, toast,
        no_route, call, call_rtc, call_rtc_2, call_in, call_out, fake_call, watch_video, notification_image,
        crbt_gift, update, upgrade, inbox_banner, sms_out, sms_in, event_expired, star_unfollow, sticky_banner,
        music_invite, music_action_response, music_stranger_accept, music_stranger_reinvite, music_request_change,
        music_action, music_pong, music_ping, music_leave, music_accept,
        // group configuration notices sent by the group service
        create, invite, join, leave, kick, rename, make_admin, remove_admin, change_avatar, set_private, dissolve;

        /** The sub-type with this exact name, or null (also for null). */
        public static SubType fromString(String name) {
            if (name == null) return null;
            for (SubType t : values()) {
                if (t.name().equals(name)) return t;
            }
            return null;
        }

        /** Sub-types the server stores as events and wants acknowledged by the receiver. */
        public static boolean containsEvent(SubType subType) {
            return subType == event || subType == config || subType == block_user;
        }

        /** Sub-types that carry a change of a group's configuration. */
        public static boolean containsConfigGroup(SubType subType) {
            if (subType == null) return false;
            switch (subType) {
                case create: case invite: case join: case leave: case kick: case rename:
                case make_admin: case remove_admin: case change_avatar: case set_private: case dissolve:
                    return true;
                default:
                    return false;
            }
        }
    }

    private Type type = Type.normal;
    private SubType subType;
    private boolean tagAll;
    private boolean noStore;
    private ArrayList<String> keyConfig;
    private ArrayList<String> phoneNumbers;
    private String body;
    private String name;
    private String mediaLink;
    private String videoThumb;
    private String fileId;
    private int duration;
    private long size;
    private String reply;
    private String ratio;
    private String imageLinkTo;
    private String imageUrl;
    private String tel;
    private String lat;
    private String lng;
    private String dlLeftLabel;
    private String dlLeftAction;
    private String dlRightLabel;
    private String dlRightAction;
    private String serviceType;
    private long stickerId;
    private String stickerPacket;
    private String pollDetail;
    private String pollType;
    private int stateEnableE2E;
    private String preKey;
    private String targetPacketIdE2E;
    private String textTag;
    private long timeSend;
    private long timeReceive;
    private String sender;
    private String senderName;
    private String lastAvatar;
    private String officalName;
    private String avatarUrl;
    private String idCamp;
    private String nameCamp;
    private int readTimeInSeconds;
    private String typeString;
    private String ids;
    private String state;
    private int cState;
    private long kqiTimesend;
    private String largeEmo;
    private String fakeCallId;
    private String fakeCallName;
    private String fakeCallAvatar;
    private String fakeCallAudio;
    private String fakeCallAction;
    private String toOpr;
    private String fromOpr;

    public ReengMessagePacket() {
    }

    public Type getType() { return type; }
    public void setType(Type type) { this.type = type; }
    public SubType getSubType() { return subType; }
    public void setSubType(SubType subType) { this.subType = subType; }
    public boolean isTagAll() { return tagAll; }
    public void setTagAll(boolean tagAll) { this.tagAll = tagAll; }
    public boolean isNoStore() { return noStore; }
    public boolean getNoStore() { return noStore; }
    public void setNoStore(boolean noStore) { this.noStore = noStore; }
    public ArrayList<String> getKeyConfig() { return keyConfig; }
    public void setKeyConfig(ArrayList<String> keyConfig) { this.keyConfig = keyConfig; }

    public void addKeyConfig(String key) {
        if (keyConfig == null) keyConfig = new ArrayList<>();
        keyConfig.add(key);
    }

    public ArrayList<String> getPhoneNumbers() { return phoneNumbers; }
    public void setPhoneNumbers(ArrayList<String> phoneNumbers) { this.phoneNumbers = phoneNumbers; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMediaLink() { return mediaLink; }
    public void setMediaLink(String mediaLink) { this.mediaLink = mediaLink; }
    public String getVideoThumb() { return videoThumb; }
    public void setVideoThumb(String videoThumb) { this.videoThumb = videoThumb; }
    public String getFileId() { return fileId; }
    public void setFileId(String fileId) { this.fileId = fileId; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    /** The file size in bytes (callers store it as a long, and send it as an int). */
    public long getSize() { return size; }
    public void setSize(int size) { this.size = size; }
    public String getReply() { return reply; }
    public void setReply(String reply) { this.reply = reply; }
    public String getRatio() { return ratio; }
    public void setRatio(String ratio) { this.ratio = ratio; }
    public String getImageLinkTo() { return imageLinkTo; }
    public void setImageLinkTo(String imageLinkTo) { this.imageLinkTo = imageLinkTo; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getTel() { return tel; }
    public void setTel(String tel) { this.tel = tel; }
    public String getLat() { return lat; }
    public void setLat(String lat) { this.lat = lat; }
    public String getLng() { return lng; }
    public void setLng(String lng) { this.lng = lng; }
    public String getDlLeftLabel() { return dlLeftLabel; }
    public void setDlLeftLabel(String dlLeftLabel) { this.dlLeftLabel = dlLeftLabel; }
    public String getDlLeftAction() { return dlLeftAction; }
    public void setDlLeftAction(String dlLeftAction) { this.dlLeftAction = dlLeftAction; }
    public String getDlRightLabel() { return dlRightLabel; }
    public void setDlRightLabel(String dlRightLabel) { this.dlRightLabel = dlRightLabel; }
    public String getDlRightAction() { return dlRightAction; }
    public void setDlRightAction(String dlRightAction) { this.dlRightAction = dlRightAction; }
    public String getServiceType() { return serviceType; }
    public void setServiceType(String serviceType) { this.serviceType = serviceType; }
    public long getStickerId() { return stickerId; }
    public void setStickerId(long stickerId) { this.stickerId = stickerId; }
    public String getStickerPacket() { return stickerPacket; }
    public void setStickerPacket(String stickerPacket) { this.stickerPacket = stickerPacket; }
    public String getPollDetail() { return pollDetail; }
    public void setPollDetail(String pollDetail) { this.pollDetail = pollDetail; }
    public String getPollType() { return pollType; }
    public void setPollType(String pollType) { this.pollType = pollType; }
    public int getStateEnableE2E() { return stateEnableE2E; }
    public void setStateEnableE2E(int stateEnableE2E) { this.stateEnableE2E = stateEnableE2E; }
    public String getPreKey() { return preKey; }
    public void setPreKey(String preKey) { this.preKey = preKey; }
    public String getTargetPacketIdE2E() { return targetPacketIdE2E; }
    public void setTargetPacketIdE2E(String targetPacketIdE2E) { this.targetPacketIdE2E = targetPacketIdE2E; }
    public String getTextTag() { return textTag; }
    public void setTextTag(String textTag) { this.textTag = textTag; }
    public long getTimeSend() { return timeSend; }
    public void setTimeSend(long timeSend) { this.timeSend = timeSend; }
    public long getTimeReceive() { return timeReceive; }
    public void setTimeReceive(long timeReceive) { this.timeReceive = timeReceive; }
    public String getSender() { return sender; }
    public void setSender(String sender) { this.sender = sender; }
    public String getSenderName() { return senderName; }
    public void setSenderName(String senderName) { this.senderName = senderName; }
    public String getLastAvatar() { return lastAvatar; }
    public void setLastAvatar(String lastAvatar) { this.lastAvatar = lastAvatar; }
    public String getOfficalName() { return officalName; }
    public void setOfficalName(String officalName) { this.officalName = officalName; }
    public String getAvatarUrl() { return avatarUrl; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
    public String getIdCamp() { return idCamp; }
    public void setIdCamp(String idCamp) { this.idCamp = idCamp; }
    public String getNameCamp() { return nameCamp; }
    public void setNameCamp(String nameCamp) { this.nameCamp = nameCamp; }
    public int getReadTimeInSeconds() { return readTimeInSeconds; }
    public void setReadTimeInSeconds(int readTimeInSeconds) { this.readTimeInSeconds = readTimeInSeconds; }
    public String getTypeString() { return typeString; }
    public void setTypeString(String typeString) { this.typeString = typeString; }
    public String getIds() { return ids; }
    public void setIds(String ids) { this.ids = ids; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public int getCState() { return cState; }
    public void setCState(int cState) { this.cState = cState; }
    public long getKqiTimesend() { return kqiTimesend; }
    public void setKqiTimesend(long kqiTimesend) { this.kqiTimesend = kqiTimesend; }
    public String getLargeEmo() { return largeEmo; }
    public void setLargeEmo(String largeEmo) { this.largeEmo = largeEmo; }
    public String getFakeCallId() { return fakeCallId; }
    public void setFakeCallId(String fakeCallId) { this.fakeCallId = fakeCallId; }
    public String getFakeCallName() { return fakeCallName; }
    public void setFakeCallName(String fakeCallName) { this.fakeCallName = fakeCallName; }
    public String getFakeCallAvatar() { return fakeCallAvatar; }
    public void setFakeCallAvatar(String fakeCallAvatar) { this.fakeCallAvatar = fakeCallAvatar; }
    public String getFakeCallAudio() { return fakeCallAudio; }
    public void setFakeCallAudio(String fakeCallAudio) { this.fakeCallAudio = fakeCallAudio; }
    public String getFakeCallAction() { return fakeCallAction; }
    public void setFakeCallAction(String fakeCallAction) { this.fakeCallAction = fakeCallAction; }
    public String getToOpr() { return toOpr; }
    public void setToOpr(String toOpr) { this.toOpr = toOpr; }
    public String getFromOpr() { return fromOpr; }
    public void setFromOpr(String fromOpr) { this.fromOpr = fromOpr; }

    /** The name of the stanza element: "message". */
    protected String elementName() {
        return "message";
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<").append(elementName());
        appendCommonAttributes(buf);
        StringUtils.appendAttribute(buf, "type", type);
        StringUtils.appendAttribute(buf, "subtype", subType);
        buf.append('>');
        appendFields(buf);
        appendError(buf);
        buf.append("</").append(elementName()).append('>');
        return buf.toString();
    }

    /** Every field that is set, one element each; sub-classes add theirs after a call to this. */
    protected void appendFields(StringBuilder buf) {
        if (tagAll) StringUtils.appendElement(buf, "tagAll", 1);
        if (noStore) StringUtils.appendElement(buf, "noStore", 1);
        if (keyConfig != null) {
            for (String key : keyConfig) StringUtils.appendElement(buf, "keyConfig", key);
        }
        if (phoneNumbers != null) {
            buf.append("<phoneNumbers>");
            for (String number : phoneNumbers) StringUtils.appendElement(buf, "number", number);
            buf.append("</phoneNumbers>");
        }
        StringUtils.appendElement(buf, "body", body);
        StringUtils.appendElement(buf, "name", name);
        StringUtils.appendElement(buf, "mediaLink", mediaLink);
        StringUtils.appendElement(buf, "videoThumb", videoThumb);
        StringUtils.appendElement(buf, "fileId", fileId);
        if (duration != 0) StringUtils.appendElement(buf, "duration", duration);
        if (size != 0) StringUtils.appendElement(buf, "size", size);
        StringUtils.appendElement(buf, "reply", reply);
        StringUtils.appendElement(buf, "ratio", ratio);
        StringUtils.appendElement(buf, "imageLinkTo", imageLinkTo);
        StringUtils.appendElement(buf, "imageUrl", imageUrl);
        StringUtils.appendElement(buf, "tel", tel);
        StringUtils.appendElement(buf, "lat", lat);
        StringUtils.appendElement(buf, "lng", lng);
        StringUtils.appendElement(buf, "dlLeftLabel", dlLeftLabel);
        StringUtils.appendElement(buf, "dlLeftAction", dlLeftAction);
        StringUtils.appendElement(buf, "dlRightLabel", dlRightLabel);
        StringUtils.appendElement(buf, "dlRightAction", dlRightAction);
        StringUtils.appendElement(buf, "serviceType", serviceType);
        if (stickerId != 0) StringUtils.appendElement(buf, "stickerId", stickerId);
        StringUtils.appendElement(buf, "stickerPacket", stickerPacket);
        StringUtils.appendElement(buf, "pollDetail", pollDetail);
        StringUtils.appendElement(buf, "pollType", pollType);
        if (stateEnableE2E != 0) StringUtils.appendElement(buf, "stateEnableE2E", stateEnableE2E);
        StringUtils.appendElement(buf, "preKey", preKey);
        StringUtils.appendElement(buf, "targetPacketIdE2E", targetPacketIdE2E);
        StringUtils.appendElement(buf, "textTag", textTag);
        if (timeSend != 0) StringUtils.appendElement(buf, "timeSend", timeSend);
        if (timeReceive != 0) StringUtils.appendElement(buf, "timeReceive", timeReceive);
        StringUtils.appendElement(buf, "sender", sender);
        StringUtils.appendElement(buf, "senderName", senderName);
        StringUtils.appendElement(buf, "lastAvatar", lastAvatar);
        StringUtils.appendElement(buf, "officalName", officalName);
        StringUtils.appendElement(buf, "avatarUrl", avatarUrl);
        StringUtils.appendElement(buf, "idCamp", idCamp);
        StringUtils.appendElement(buf, "nameCamp", nameCamp);
        if (readTimeInSeconds != 0) StringUtils.appendElement(buf, "readTimeInSeconds", readTimeInSeconds);
        StringUtils.appendElement(buf, "typeString", typeString);
        StringUtils.appendElement(buf, "ids", ids);
        StringUtils.appendElement(buf, "state", state);
        if (cState != 0) StringUtils.appendElement(buf, "cState", cState);
        if (kqiTimesend != 0) StringUtils.appendElement(buf, "kqiTimesend", kqiTimesend);
        StringUtils.appendElement(buf, "largeEmo", largeEmo);
        StringUtils.appendElement(buf, "fakeCallId", fakeCallId);
        StringUtils.appendElement(buf, "fakeCallName", fakeCallName);
        StringUtils.appendElement(buf, "fakeCallAvatar", fakeCallAvatar);
        StringUtils.appendElement(buf, "fakeCallAudio", fakeCallAudio);
        StringUtils.appendElement(buf, "fakeCallAction", fakeCallAction);
        StringUtils.appendElement(buf, "toOpr", toOpr);
        StringUtils.appendElement(buf, "fromOpr", fromOpr);
    }
}
