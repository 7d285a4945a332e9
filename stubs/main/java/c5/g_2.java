// Stand-in for outside code: kotlin-stdlib's appendElement, handed on to kotlin.text.StringsKt.
package c5;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class g_2 {
    private g_2() {
    }

    public static void a(Appendable appendable, Object element, Function1<Object, CharSequence> transform) {
        StringsKt.appendElement(appendable, element, transform);
    }
}
