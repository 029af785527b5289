// Stand-in for the chat library's org.jivesoftware.smack.packet.Ping (the maker's Smack 3 fork): the keep-alive IQ (urn:xmpp:ping).
package org.jivesoftware.smack.packet;

public class Ping extends IQ {

    public static final String NAMESPACE = "urn:xmpp:ping";

    public Ping(Type type) {
        setType(type);
    }

    @Override
    public String getChildElementXML() {
        return getType() == Type.GET ? "<ping xmlns=\"" + NAMESPACE + "\"/>" : null;
    }
}
