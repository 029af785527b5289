// Stand-in for the chat library's org.jivesoftware.smack.model.CallData (the maker's Smack 3 fork): one piece of call signalling (type "sdp", "set-sdp", "candidate" or "remove-candidate" with its JSON data).
package org.jivesoftware.smack.model;

public class CallData {

    private final String type;
    private final String data;

    public CallData(String type, String data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public boolean isSdp() {
        return "sdp".equals(type);
    }

    public boolean isCandidate() {
        return "candidate".equals(type);
    }

    @Override
    public String toString() {
        return "CallData{" + type + ": " + data + "}";
    }
}
