package net.alvidex.serverapi.protocol;

import java.util.regex.Pattern;

/** Text sanitization and id validation. */
public final class Text {
    private Text() {}

    /** Waypoint ids. */
    public static final Pattern ID = Pattern.compile("[A-Za-z0-9_.:\\-]{1,64}");
    /** Module ids. */
    public static final Pattern MODULE_ID = Pattern.compile("[a-z0-9_]{1,32}");
    /** Mod ids as reported by a client. */
    public static final Pattern MOD_ID = Pattern.compile("[a-z0-9_.\\-]{1,64}");
    /** Dimension ids. */
    public static final Pattern DIMENSION = Pattern.compile("[a-z0-9_.\\-]{1,32}:[a-z0-9_./\\-]{1,64}");
    /** Request/reply correlation nonces. */
    public static final Pattern NONCE = Pattern.compile("[A-Za-z0-9_\\-]{1,32}");

    /**
     * Strips section-sign formatting codes and control, formatting, private-use, surrogate and
     * unassigned characters, collapses whitespace to single spaces and bounds the length to
     * {@code max} code points. {@code null} becomes the empty string.
     */
    public static String clean(String s, int max) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(Math.min(s.length(), max + 8));
        int count = 0;
        boolean space = false;
        for (int i = 0; i < s.length() && count < max; ) {
            int cp = s.codePointAt(i);
            int n = Character.charCount(cp);
            // A section sign followed by a formatting code character: drop both. A lone or
            // unrecognized section sign is dropped by the filter below.
            if (cp == '\u00a7' && i + n < s.length() && isFormatCode(s.charAt(i + n))) {
                i += n + 1;
                continue;
            }
            i += n;
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                space = b.length() > 0;
                continue;
            }
            int type = Character.getType(cp);
            if (type == Character.CONTROL || type == Character.FORMAT
                    || type == Character.PRIVATE_USE || type == Character.SURROGATE
                    || type == Character.UNASSIGNED || cp == 0x00A7) continue;
            if (space) {
                b.append(' ');
                count++;
                space = false;
                if (count >= max) break;
            }
            b.appendCodePoint(cp);
            count++;
        }
        return b.toString();
    }

    /** Characters that may follow a section sign as a formatting code: 0-9 a-f k-o r x #, either case. */
    private static boolean isFormatCode(char c) {
        return "0123456789abcdefklmnorxABCDEFKLMNORX#".indexOf(c) >= 0;
    }

    /** Returns {@code id}, or throws unless it is a valid id. */
    static String requireId(String id, String what) {
        if (id == null || !ID.matcher(id).matches()) {
            throw new IllegalArgumentException(what + " must match [A-Za-z0-9_.:-]{1,64}: " + id);
        }
        return id;
    }
}
