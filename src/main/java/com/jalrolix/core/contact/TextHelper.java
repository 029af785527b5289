/*
 * Text passes through here on its way to a Spanned. It is cut to length, escaped so markup
 * characters show as themselves, optionally wrapped in bold, and then parsed by fromHtml. The
 * class keeps no state; its one instance exists only to reach escapeXml.
 */
package com.jalrolix.core.contact;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * Text helpers for message bodies shown through Html.fromHtml: escaping user text so it shows
 * literally (line breaks kept as &lt;br/&gt;), shortening and bold prefixes.
 */
public final class TextHelper {
    private static final TextHelper INSTANCE = new TextHelper();

    private TextHelper() {
    }

    public static TextHelper getInstant() {
        return INSTANCE;
    }

    public String escapeXml(String text) {
        if (text == null) return null;
        // The 16 spare characters leave room for a few entities before the builder grows. The
        // result is never shorter than the input.
        StringBuilder builder = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '"': builder.append("&quot;"); break;
                case '\'': builder.append("&#39;"); break;
                case '\n': builder.append("<br/>"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }

    /** Text longer than maxLength is cut to maxLength characters followed by "...". */
    public static String getSubLongText(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) return text;
        return text.substring(0, maxLength) + "...";
    }

    public static String textBoldWithHTMLWithMaxLength(String text, int maxLength) {
        // Text is cut before it is escaped, so maxLength counts visible characters and an entity
        // is never split. For example, "a&b" with maxLength 2 becomes "a&..." and then
        // "<b>a&amp;...</b>".
        return "<b>" + INSTANCE.escapeXml(getSubLongText(text, maxLength)) + "</b>";
    }

    public static Spanned fromHtml(String html) {
        return fromHtml(html, null, null);
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        // A null html gives an empty Spanned instead of an exception.
        String source = html == null ? "" : html;
        // From API 24 the flags overload is used; FROM_HTML_MODE_LEGACY keeps the older parsing,
        // so the output matches on every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler);
        }
        return Html.fromHtml(source, imageGetter, tagHandler);
    }
}
