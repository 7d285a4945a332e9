// Stand-in for outside code: kotlin-stdlib's toLongOrNull, handed on to kotlin.text.StringsKt.
package c5;

import kotlin.text.StringsKt;

public final class n_2 {
    private n_2() {
    }

    public static Long f(String text) {
        return StringsKt.toLongOrNull(text);
    }
}
