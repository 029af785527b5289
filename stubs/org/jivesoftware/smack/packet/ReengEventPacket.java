// Stand-in for the chat library's org.jivesoftware.smack.packet.ReengEventPacket (the maker's Smack 3 fork): delivered/seen/typing/react events about earlier messages.
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.util.StringUtils;

public class ReengEventPacket extends ReengMessagePacket {

    public enum EventType {
        delivered, error, react;

        /** The event type with this exact name, or null (also for null). */
        public static EventType fromString(String name) {
            if (name == null) return null;
            for (EventType t : values()) {
                if (t.name().equals(name)) return t;
            }
            return null;
        }
    }

    private EventType eventType;
    private ArrayList<String> listIdOfEvent = new ArrayList<>();
    private int seenState;
    private String toRef;
    private int addReact;
    private int removeReact;
    private String owner;
    private int usingDesktop;

    public ReengEventPacket() {
        setType(Type.event);
        setSubType(SubType.event);
    }

    public EventType getEventType() { return eventType; }
    public void setEventType(EventType eventType) { this.eventType = eventType; }

    /** The ids of the messages this event is about; never null. */
    public ArrayList<String> getListIdOfEvent() { return listIdOfEvent; }

    public void addToListIdOfEvent(String packetId) {
        listIdOfEvent.add(packetId);
    }

    /** Replaces the ids with a copy of the given list (none for null). */
    public void setListEventId(List<String> ids) {
        listIdOfEvent = ids == null ? new ArrayList<>() : new ArrayList<>(ids);
    }

    public int getSeenState() { return seenState; }
    public void setSeenState(int seenState) { this.seenState = seenState; }
    public String getToRef() { return toRef; }
    public void setToRef(String toRef) { this.toRef = toRef; }
    public int getAddReact() { return addReact; }
    public void setAddReact(int addReact) { this.addReact = addReact; }
    public int getRemoveReact() { return removeReact; }
    public void setRemoveReact(int removeReact) { this.removeReact = removeReact; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public int getUsingDesktop() { return usingDesktop; }
    public void setUsingDesktop(int usingDesktop) { this.usingDesktop = usingDesktop; }

    @Override
    protected void appendFields(StringBuilder buf) {
        super.appendFields(buf);
        StringUtils.appendElement(buf, "eventType", eventType);
        if (!listIdOfEvent.isEmpty()) {
            buf.append("<ids>");
            for (String id : listIdOfEvent) StringUtils.appendElement(buf, "id", id);
            buf.append("</ids>");
        }
        StringUtils.appendElement(buf, "seenState", seenState);
        StringUtils.appendElement(buf, "toRef", toRef);
        if (addReact != 0) StringUtils.appendElement(buf, "addReact", addReact);
        if (removeReact != 0) StringUtils.appendElement(buf, "removeReact", removeReact);
        StringUtils.appendElement(buf, "owner", owner);
        if (usingDesktop != 0) StringUtils.appendElement(buf, "usingDesktop", usingDesktop);
    }
}
