// Stand-in helper for the chat library's call packets (the maker's Smack 3 fork): writes call data and ICE servers as XML.
package org.jivesoftware.smack.packet;

import java.util.List;
import org.jivesoftware.smack.model.CallData;
import org.jivesoftware.smack.model.IceServer;
import org.jivesoftware.smack.util.StringUtils;

final class CallXml {

    private CallXml() {
    }

    static void appendCallData(StringBuilder buf, CallData callData) {
        if (callData == null) return;
        buf.append("<callData");
        StringUtils.appendAttribute(buf, "type", callData.getType());
        buf.append('>');
        if (callData.getData() != null) buf.append(StringUtils.escapeForXML(callData.getData()));
        buf.append("</callData>");
    }

    static void appendIceServers(StringBuilder buf, List<IceServer> iceServers) {
        if (iceServers == null) return;
        buf.append("<iceServers>");
        for (IceServer server : iceServers) {
            buf.append("<iceServer");
            StringUtils.appendAttribute(buf, "domain", server.getDomain());
            StringUtils.appendAttribute(buf, "user", server.getUser());
            StringUtils.appendAttribute(buf, "credential", server.getCredential());
            buf.append("/>");
        }
        buf.append("</iceServers>");
    }
}
