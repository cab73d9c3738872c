package com.ixdaria.afc.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import com.ixdaria.obc.ByteUtil2;

/**
 * String helpers. Separators and patterns are taken literally, never as regular expressions.
 */
public class StringUtil {

    /**
     * The parts of s between the separators, without empty parts; none for a null or empty s.
     * "\\host\share\dir" split by "\" gives host, share, dir.
     */
    public static String[] split(String s, String separator) {
        ArrayList parts = new ArrayList();
        if (s != null && s.length() > 0) {
            int start = 0;
            int idx;
            while ((idx = s.indexOf(separator, start)) >= 0 && separator.length() > 0) {
                if (idx > start) parts.add(s.substring(start, idx));
                start = idx + separator.length();
            }
            if (start < s.length()) parts.add(s.substring(start));
        }
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    public static String[] tokenize(String s, String separator) {
        return split(s, separator);
    }

    /** The parts joined with the separator. */
    public static String join(String[] parts, String separator) {
        return join(parts, separator, parts.length);
    }

    /** The first count parts joined with the separator. */
    public static String join(String[] parts, String separator, int count) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count && i < parts.length; i++) {
            if (i > 0) sb.append(separator);
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public static String joinFirst(String[] parts, String separator, int count) {
        return join(parts, separator, count);
    }

    /** s with every from replaced by to. */
    public static String replace(String s, String from, String to) {
        return replace(s, from, to, -1);
    }

    /** s with the first max occurrences of from replaced by to; all of them for a negative max. */
    public static String replace(String s, String from, String to, int max) {
        if (s == null || from == null || from.length() == 0 || max == 0) return s;
        StringBuffer sb = new StringBuffer(s.length());
        int start = 0;
        int idx;
        int count = 0;
        while ((max < 0 || count < max) && (idx = s.indexOf(from, start)) >= 0) {
            sb.append(s, start, idx).append(to);
            start = idx + from.length();
            count++;
        }
        return sb.append(s.substring(start)).toString();
    }

    public static String replaceAll(String s, String from, String to) {
        return replace(s, from, to, -1);
    }

    public static String replaceLimited(String s, String from, String to, int max) {
        return replace(s, from, to, max);
    }

    /** s with its last character replaced by the text. */
    public static String replaceLastChar(String s, String text) {
        if (s == null || s.length() == 0) return s;
        return s.substring(0, s.length() - 1) + text;
    }

    /** s with runs of the separator made one and no separator at its end. */
    public static String normalize(String s, String separator) {
        if (s == null || separator.length() == 0) return s;
        String twice = separator + separator;
        while (s.indexOf(twice) >= 0) s = replace(s, twice, separator);
        return removeSuffix(s, separator);
    }

    /** s without the prefix, if it starts with it. */
    public static String removePrefix(String s, String prefix) {
        return s != null && prefix.length() > 0 && s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }

    /** s without the suffix, if it ends with it. */
    public static String removeSuffix(String s, String suffix) {
        return s != null && suffix.length() > 0 && s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }

    public static String removeStart(String s, String prefix) { return removePrefix(s, prefix); }
    public static String removeEnd(String s, String suffix) { return removeSuffix(s, suffix); }
    public static String trimEnd(String s, String suffix) { return removeSuffix(s, suffix); }

    /** s without any number of the prefix at its start. */
    public static String trimLeading(String s, String prefix) {
        if (s == null || prefix.length() == 0) return s;
        while (s.startsWith(prefix)) s = s.substring(prefix.length());
        return s;
    }

    /** s without any number of the suffix at its end. */
    public static String trimTrailing(String s, String suffix) {
        if (s == null || suffix.length() == 0) return s;
        while (s.endsWith(suffix)) s = s.substring(0, s.length() - suffix.length());
        return s;
    }

    public static String removeLeading(String s, String prefix) { return trimLeading(s, prefix); }
    public static String removeTrailing(String s, String suffix) { return trimTrailing(s, suffix); }
    public static String stripLeading(String s, String prefix) { return trimLeading(s, prefix); }
    public static String stripTrailing(String s, String suffix) { return trimTrailing(s, suffix); }

    /** s without any number of the character at its start. */
    public static String stripStart(String s, char c) {
        return trimLeading(s, String.valueOf(c));
    }

    /** s without any number of the character at its end. */
    public static String stripEnd(String s, char c) {
        return trimTrailing(s, String.valueOf(c));
    }

    /** The text after the first occurrence of the prefix, "" if it does not occur. */
    public static String substringAfter(String s, String prefix) {
        int idx = s.indexOf(prefix);
        return idx < 0 ? "" : s.substring(idx + prefix.length());
    }

    /**
     * Stands in for the decoding of the product's encoded strings, which is not done here: it
     * throws, so whatever needs such a string fails where it first uses it.
     */
    public static String decode(String s) {
        throw new UnsupportedOperationException("encoded strings are not decoded");
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /** Whether s has other characters than white space. */
    public static boolean hasValue(String s) {
        return s != null && s.trim().length() > 0;
    }

    /** Whether both are null or both are equal. */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Whether s has characters that a plain XML attribute can't carry: control, markup or non-ASCII ones. */
    public static boolean needsEncoding(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c > 0x7e || "&<>\"'".indexOf(c) >= 0) return true;
        }
        return false;
    }

    /** Whether s has characters that Windows does not take in a file name. */
    public static boolean hasReservedChars(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || "<>\"|?*".indexOf(c) >= 0) return true;
        }
        return false;
    }

    /** s with the five XML special characters as entities. */
    public static String escapeXml(String s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** s for a trace between single quotes: null as "", a quote or backslash escaped by a backslash. */
    public static String escape(String s) {
        if (s == null) return "";
        return replace(replace(s, "\\", "\\\\"), "'", "\\'");
    }

    public static String toDisplayString(String s) { return escape(s); }

    /** The MD5 of s in UTF-8, as lower-case hex. */
    public static String toHashKey(String s) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF8"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
        StringBuffer sb = new StringBuffer(digest.length * 2);
        for (int i = 0; i < digest.length; i++) {
            sb.append(Character.forDigit((digest[i] >> 4) & 0xf, 16)).append(Character.forDigit(digest[i] & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * The MD5 of s in UTF-8, in Base64: the form a key is compared in without keeping the key
     * ("" gives "1B2M2Y8AsgTpgAmY7PhCfg==").
     */
    public static String encode(String s) {
        try {
            return java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * The MD5 of len bytes of a ring buffer from offset on; bytes past the end of the buffer are
     * taken from its start.
     */
    public static byte[] hash(byte[] buf, int offset, int len) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage());
        }
        int first = Math.min(len, buf.length - offset);
        md.update(buf, offset, first);
        if (first < len) md.update(buf, 0, len - first);
        return md.digest();
    }

    /**
     * Writes s in the encoding as a 2-byte length and the bytes, the length in the given byte
     * order (most significant first if msbFirst). A null dest only counts. Returns the index
     * after the string.
     */
    public static int writeString(String s, String encoding, byte[] dest, int idx, boolean msbFirst)
        throws UnsupportedEncodingException {
        byte[] bytes = (s == null ? "" : s).getBytes(encoding);
        idx = ByteUtil2.writeShort((short) bytes.length, dest, idx, msbFirst);
        if (dest != null) System.arraycopy(bytes, 0, dest, idx, bytes.length);
        return idx + bytes.length;
    }

    /**
     * Reads a string that writeString wrote into out (which is emptied first). Returns the index
     * after the string.
     */
    public static int readString(byte[] src, int idx, boolean msbFirst, String encoding, StringBuffer out)
        throws UnsupportedEncodingException {
        int len = ByteUtil2.readShortOrder(src, idx, msbFirst) & 0xffff;
        idx += 2;
        out.setLength(0);
        out.append(new String(src, idx, len, encoding));
        return idx + len;
    }
}
