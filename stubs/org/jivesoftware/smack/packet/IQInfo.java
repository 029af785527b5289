// Stand-in for the chat library's org.jivesoftware.smack.packet.IQInfo (the maker's Smack 3 fork): an IQ in a named namespace carrying ordered name/value elements.
package org.jivesoftware.smack.packet;

import java.util.LinkedHashMap;
import java.util.Map;
import org.jivesoftware.smack.util.StringUtils;

public class IQInfo extends IQ {

    private final String nameSpace;
    private final LinkedHashMap<String, String> elements = new LinkedHashMap<>();

    public IQInfo(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    /** Adds (or replaces) the element name with value. */
    public void addElements(String name, String value) {
        elements.put(name, value);
    }

    public Map<String, String> getElements() {
        return elements;
    }

    public String getElement(String name) {
        return elements.get(name);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query");
        StringUtils.appendAttribute(buf, "xmlns", nameSpace);
        buf.append('>');
        for (Map.Entry<String, String> e : elements.entrySet()) {
            StringUtils.appendElement(buf, e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        buf.append("</query>");
        return buf.toString();
    }
}
