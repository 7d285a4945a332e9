// Stand-in for outside code: kotlin-stdlib's trimIndent, handed on to kotlin.text.StringsKt.
package c5;

import kotlin.text.StringsKt;

public final class h_2 {
    private h_2() {
    }

    public static String e(String text) {
        return StringsKt.trimIndent(text);
    }
}
