// Stand-in for outside code: the one-argument function type, handed on as kotlin's Function1.
package w4;

import kotlin.jvm.functions.Function1;

public interface l_2 extends Function1<Object, CharSequence> {
}
