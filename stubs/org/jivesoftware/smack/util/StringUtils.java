// Stand-in for the chat library's org.jivesoftware.smack.util.StringUtils (the maker's Smack 3 fork): XML escaping for toXML().
package org.jivesoftware.smack.util;

public class StringUtils {

    /** Escapes the five XML special characters; null stays null. */
    public static String escapeForXML(String string) {
        if (string == null) return null;
        StringBuilder out = new StringBuilder(string.length() + 16);
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** Appends {@code <name>value</name>} when value is not null. */
    public static void appendElement(StringBuilder buf, String name, Object value) {
        if (value == null) return;
        buf.append('<').append(name).append('>')
                .append(escapeForXML(String.valueOf(value)))
                .append("</").append(name).append('>');
    }

    /** Appends {@code  name="value"} when value is not null. */
    public static void appendAttribute(StringBuilder buf, String name, Object value) {
        if (value == null) return;
        buf.append(' ').append(name).append("=\"")
                .append(escapeForXML(String.valueOf(value))).append('"');
    }
}
