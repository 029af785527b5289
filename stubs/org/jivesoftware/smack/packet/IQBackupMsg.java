// Stand-in for the chat library's org.jivesoftware.smack.packet.IQBackupMsg (the maker's Smack 3 fork): reports a message backup failure code to the server.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class IQBackupMsg extends IQ {

    public static final String NAMESPACE = "reeng:iq:backupmsg";

    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query");
        StringUtils.appendAttribute(buf, "xmlns", NAMESPACE);
        buf.append('>');
        StringUtils.appendElement(buf, "errorCode", errorCode);
        buf.append("</query>");
        return buf.toString();
    }
}
