// Stand-in for outside code: kotlin-stdlib string search, split, pad, trim and substring helpers,
// handed on to kotlin.text.StringsKt. In (..., int mask, Object extra) forms a set bit 1<<k gives
// parameter k after the text its default; extra is unused.
package c5;

import java.util.List;

import kotlin.text.StringsKt;

public final class p_2 {
    private p_2() {
    }

    public static boolean s(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object extra) {
        return StringsKt.contains(text, other, (mask & 2) == 0 && ignoreCase);
    }

    public static int A(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object extra) {
        return StringsKt.indexOf(text, ch, (mask & 2) == 0 ? startIndex : 0, (mask & 4) == 0 && ignoreCase);
    }

    public static int B(CharSequence text, String value, int startIndex, boolean ignoreCase, int mask, Object extra) {
        return StringsKt.indexOf(text, value, (mask & 2) == 0 ? startIndex : 0, (mask & 4) == 0 && ignoreCase);
    }

    public static int G(CharSequence text, String value, int startIndex, boolean ignoreCase, int mask, Object extra) {
        int start = (mask & 2) == 0 ? startIndex : StringsKt.getLastIndex(text);
        return StringsKt.lastIndexOf(text, value, start, (mask & 4) == 0 && ignoreCase);
    }

    public static String L(String text, int length, char padChar) {
        return StringsKt.padStart(text, length, padChar);
    }

    public static List S(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int mask, Object extra) {
        return StringsKt.split(text, delimiters, (mask & 2) == 0 && ignoreCase, (mask & 4) == 0 ? limit : 0);
    }

    public static CharSequence g0(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static String Y(String text, char delimiter, String missing, int mask, Object extra) {
        return StringsKt.substringAfter(text, delimiter, (mask & 2) == 0 ? missing : text);
    }

    public static String Z(String text, String delimiter, String missing, int mask, Object extra) {
        return StringsKt.substringAfter(text, delimiter, (mask & 2) == 0 ? missing : text);
    }

    public static String a0(String text, char delimiter, String missing) {
        return StringsKt.substringAfterLast(text, delimiter, missing);
    }

    public static String b0(String text, char delimiter, String missing, int mask, Object extra) {
        return StringsKt.substringAfterLast(text, delimiter, (mask & 2) == 0 ? missing : text);
    }

    public static String e0(String text, char delimiter, String missing, int mask, Object extra) {
        return StringsKt.substringBefore(text, delimiter, (mask & 2) == 0 ? missing : text);
    }

    public static String f0(String text, String delimiter, String missing, int mask, Object extra) {
        return StringsKt.substringBefore(text, delimiter, (mask & 2) == 0 ? missing : text);
    }
}
