// Stand-in for outside code: kotlin-stdlib string tests and replace, handed on to
// kotlin.text.StringsKt. In (..., int mask, Object extra) forms a set bit 1<<k gives parameter k
// after the text its default; extra is unused.
package c5;

import kotlin.text.StringsKt;

public final class o_2 {
    private o_2() {
    }

    public static boolean i(String text, String suffix, boolean ignoreCase, int mask, Object extra) {
        return StringsKt.endsWith(text, suffix, (mask & 2) == 0 && ignoreCase);
    }

    public static boolean j(String text, String other, boolean ignoreCase) {
        return StringsKt.equals(text, other, ignoreCase);
    }

    public static boolean k(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static String n(String text, String oldValue, String newValue, boolean ignoreCase, int mask, Object extra) {
        return StringsKt.replace(text, oldValue, newValue, (mask & 4) == 0 && ignoreCase);
    }

    public static boolean p(String text, String prefix, boolean ignoreCase, int mask, Object extra) {
        return StringsKt.startsWith(text, prefix, (mask & 2) == 0 && ignoreCase);
    }
}
