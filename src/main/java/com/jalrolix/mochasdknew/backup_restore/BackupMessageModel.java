package com.jalrolix.mochasdknew.backup_restore;

import android.text.TextUtils;

import com.jalrolix.database.entity.Message;
import com.jalrolix.database.entity.ReplyMessage;

/**
 * One message line of a backup file (Gson JSON). Every value is kept as text, the way
 * Message.convertToBackupModel writes it.
 */
public class BackupMessageModel {
    private String pId;
    private String from;
    private String to;
    private String cMode;
    private String body;
    private String reply;
    private String t;
    private String tag;
    private String status;
    private String readState;
    private String directLinkMedia;
    private String filePath;
    private String imageUrl;
    private String stp;
    private String fileName;
    private String duration;
    private String fileSize;
    private String ratio;
    private String svId;

    public String getpId() { return pId; }
    public void setpId(String pId) { this.pId = pId; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }
    public String getcMode() { return cMode; }
    public void setcMode(String cMode) { this.cMode = cMode; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getReply() { return reply; }
    public void setReply(String reply) { this.reply = reply; }
    public String getT() { return t; }
    public void setT(String t) { this.t = t; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getReadState() { return readState; }
    public void setReadState(String readState) { this.readState = readState; }
    public String getDirectLinkMedia() { return directLinkMedia; }
    public void setDirectLinkMedia(String directLinkMedia) { this.directLinkMedia = directLinkMedia; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getStp() { return stp; }
    public void setStp(String stp) { this.stp = stp; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getDuration() { return duration; }
    public void setDuration(String duration) { this.duration = duration; }
    public String getFileSize() { return fileSize; }
    public void setFileSize(String fileSize) { this.fileSize = fileSize; }
    public String getRatio() { return ratio; }
    public void setRatio(String ratio) { this.ratio = ratio; }
    public String getSvId() { return svId; }
    public void setSvId(String svId) { this.svId = svId; }

    /**
     * The send time in millis; 0 when t is missing or not a number.
     */
    public long getTime() {
        return parseLong(t);
    }

    /**
     * Builds the message to insert on restore, in the conversation idConversation/conversationKey.
     * A message sent from myNumber is outgoing (direction 0), any other incoming (1).
     */
    public Message convertToMessage(long idConversation, String conversationKey, String myNumber) {
        Message message = new Message();
        message.setConversationId(idConversation);
        message.setConversationKey(conversationKey);
        message.setPacketId(pId == null ? "" : pId);
        message.setSenderNumber(from == null ? "" : from);
        message.setDirection(from != null && from.equals(myNumber) ? 0 : 1);
        message.setContent(body);
        if (!TextUtils.isEmpty(reply)) {
            message.setReplyMessage(ReplyMessage.fromJson(reply));
        }
        message.setTime(getTime());
        message.setTagContent(tag);
        message.setStatus((int) parseLong(status));
        message.setReadState((int) parseLong(readState));
        message.setDirectLink(directLinkMedia);
        message.setFilePath(filePath);
        message.setMessageType(stp == null ? Message.NOT_DEFINE : Message.Companion.fromString(stp));
        message.setFileName(fileName);
        message.setDuration(parseLong(duration));
        message.setFileSize(parseLong(fileSize));
        try {
            message.setRatio(ratio == null ? 0f : Float.parseFloat(ratio));
        } catch (NumberFormatException e) {
            message.setRatio(0f);
        }
        return message;
    }

    private static long parseLong(String value) {
        if (TextUtils.isEmpty(value)) return 0;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
