/*
 * Gathers string helpers behind one static facade: each method passes its arguments unchanged to
 * the static method of the same name on g_2, p_2, h_2, o_2 or n_2, and returns what that call
 * returns. The class keeps no state and adds no checks of its own. Null handling, exceptions and
 * results are therefore exactly those of the target methods, and calls need no particular order.
 */
package c5;

import java.io.IOException;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Every member is static, and the extends r_2 clause also makes r_2's static members reachable by
 * name through f_2.
 */
public final class f_2 extends r_2 {
    /**
     * Declares IOException only because g_2.a does. transform is typed as Kotlin's Function1, so
     * Java callers must pass an implementation of that interface.
     */
    public static void a(Appendable appendable, Object element, Function1<Object, CharSequence> transform) throws IOException {
        g_2.a(appendable, element, transform);
    }

    public static String e0(String text, char ch, String other, int mask, Object extra) {
        return p_2.e0(text, ch, other, mask, extra);
    }

    public static String f0(String text, String value, String other, int mask, Object extra) {
        return p_2.f0(text, value, other, mask, extra);
    }

    public static String a0(String text, char ch, String other) {
        return p_2.a0(text, ch, other);
    }

    public static String b0(String text, char ch, String other, int mask, Object extra) {
        return p_2.b0(text, ch, other, mask, extra);
    }

    public static String e(String text) {
        return h_2.e(text);
    }

    public static CharSequence g0(CharSequence text) {
        return p_2.g0(text);
    }

    public static boolean j(String text, String value, boolean flag) {
        return o_2.j(text, value, flag);
    }

    /**
     * The boxed Long return type allows null, so unboxing the result straight into a long can
     * throw NullPointerException.
     */
    public static Long f(String text) {
        return n_2.f(text);
    }

    public static boolean s(CharSequence text, CharSequence other, boolean flag, int mask, Object extra) {
        return p_2.s(text, other, flag, mask, extra);
    }

    public static int A(CharSequence text, char ch, int offset, boolean flag, int mask, Object extra) {
        return p_2.A(text, ch, offset, flag, mask, extra);
    }

    public static int B(CharSequence text, String value, int offset, boolean flag, int mask, Object extra) {
        return p_2.B(text, value, offset, flag, mask, extra);
    }

    public static int G(CharSequence text, String value, int offset, boolean flag, int mask, Object extra) {
        return p_2.G(text, value, offset, flag, mask, extra);
    }

    public static String L(String text, int count, char ch) {
        return p_2.L(text, count, ch);
    }

    /**
     * Returns a raw List, so Java callers get unchecked element types and must cast whatever they
     * read from it.
     */
    public static List S(CharSequence text, String[] values, boolean flag, int count, int mask, Object extra) {
        return p_2.S(text, values, flag, count, mask, extra);
    }

    public static String Y(String text, char ch, String other, int mask, Object extra) {
        return p_2.Y(text, ch, other, mask, extra);
    }

    public static String Z(String text, String value, String other, int mask, Object extra) {
        return p_2.Z(text, value, other, mask, extra);
    }

    public static boolean k(CharSequence text) {
        return o_2.k(text);
    }

    public static boolean i(String text, String value, boolean flag, int mask, Object extra) {
        return o_2.i(text, value, flag, mask, extra);
    }

    public static String n(String text, String value, String other, boolean flag, int mask, Object extra) {
        return o_2.n(text, value, other, flag, mask, extra);
    }

    public static boolean p(String text, String value, boolean flag, int mask, Object extra) {
        return o_2.p(text, value, flag, mask, extra);
    }
}
