package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import java.util.Locale;

/**
 * What a SHOUTcast (v1) server tells about its stream on its "7.html" status page: whether a
 * source is connected, the listener counts, the bitrate and the song playing now.
 *
 * The page's body is one comma-separated line,
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle",
 * for example {@code <html><body>12,1,40,100,9,128,Artist - Song</body></html>}.
 */
public class ShoutcastMetadata {

    /**
     * All numbers 0 and the title ""; every failed parse returns this one instance.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    /**
     * 1 while a source feeds the stream, 0 when it is down.
     */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kilobits per second.
     */
    public int bitrate;
    private String songTitle = "";

    private ShoutcastMetadata() {
    }

    /**
     * The one shared instance that stands for "no metadata"; callers compare against it with ==.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * The song playing now, with HTML entities decoded; "" when the server names none.
     */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }

    /**
     * Reads a 7.html page. The text of the body (or of the whole page when it has no body tag)
     * is taken with every tag removed; it has to hold at least the six numbers, and the song
     * title after the sixth comma may itself contain commas. A null page, fewer than six
     * fields or a field that is not a number gives empty().
     */
    public static ShoutcastMetadata parse(String page) {
        if(page == null) {
            return EMPTY;
        }
        String text = page;
        // Locale.US keeps the tag search independent of the device language.
        String lower = page.toLowerCase(Locale.US);
        int bodyStart = lower.indexOf("<body");
        if(bodyStart >= 0) {
            int bodyOpenEnd = lower.indexOf('>', bodyStart);
            // A "<body" with no closing '>' leaves no body text to read.
            if(bodyOpenEnd < 0) {
                return EMPTY;
            }
            int bodyEnd = lower.indexOf("</body", bodyOpenEnd);
            // Without "</body", the text runs to the end of the page.
            text = bodyEnd >= 0 ? page.substring(bodyOpenEnd + 1, bodyEnd) : page.substring(bodyOpenEnd + 1);
        }
        // Tags inside the body, such as <b>, are removed after the body is cut out.
        text = text.replaceAll("<[^>]*>", "").trim();
        if(text.length() == 0) {
            return EMPTY;
        }
        // The limit of 7 keeps commas in the title: "12,1,40,100,9,128,A, B" gives the title "A,
        // B".
        String[] fields = text.split(",", 7);
        // Six fields with no title are accepted, and the title stays "".
        if(fields.length < 6) {
            return EMPTY;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch(NumberFormatException e) {
            return EMPTY;
        }
        if(fields.length > 6) {
            metadata.songTitle = decodeEntities(fields[6]).trim();
        }
        return metadata;
    }

    /**
     * Decodes {@code &amp; &lt; &gt; &quot; &#39;} (and {@code &apos; &nbsp;} and any numeric
     * {@code &#NNN;} or {@code &#xHH;}) in one pass, so {@code &amp;lt;} becomes {@code &lt;} and
     * not {@code <}. Anything else that starts with '&' is left as it is.
     */
    static String decodeEntities(String text) {
        if(text == null) {
            return "";
        }
        if(text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length());
        int i = 0;
        while(i < text.length()) {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i + 1) : -1;
            // Entities are short; a ';' far away belongs to something else.
            if(end < 0 || end - i > 10) {
                result.append(c);
                ++i;
                continue;
            }
            String name = text.substring(i + 1, end);
            String decoded = decodeEntity(name);
            // Only the '&' is copied, and the scan resumes after it, so later entities still
            // decode.
            if(decoded == null) {
                result.append(c);
                ++i;
                continue;
            }
            result.append(decoded);
            i = end + 1;
        }
        return result.toString();
    }

    /**
     * The text for one entity name (what is between '&' and ';'), or null when it is not one
     * that is known.
     */
    private static String decodeEntity(String name) {
        if("amp".equals(name)) {
            return "&";
        }
        if("lt".equals(name)) {
            return "<";
        }
        if("gt".equals(name)) {
            return ">";
        }
        if("quot".equals(name)) {
            return "\"";
        }
        if("apos".equals(name)) {
            return "'";
        }
        if("nbsp".equals(name)) {
            // A plain space, not U+00A0.
            return " ";
        }
        // "&#;" fails this test; "&#x;" parses an empty string, which throws and gives null.
        if(name.length() > 1 && name.charAt(0) == '#') {
            try {
                int codePoint;
                if(name.charAt(1) == 'x' || name.charAt(1) == 'X') {
                    // For example, "#x41" and "#65" both give "A".
                    codePoint = Integer.parseInt(name.substring(2), 16);
                } else {
                    codePoint = Integer.parseInt(name.substring(1));
                }
                // A number beyond the Unicode range, such as &#1114112;, gives null and stays as
                // text.
                if(Character.isValidCodePoint(codePoint)) {
                    return new String(Character.toChars(codePoint));
                }
            } catch(NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
