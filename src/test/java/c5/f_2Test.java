/*
 * Checks string helper calls in f_2 against fixed inputs and expected outputs. Several calls pass
 * an int mask that, as the comments here state, switches single parameters to their defaults.
 */
package c5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class f_2Test {
    @Test
    public void handsArgumentsOnAndReturnsTheResult() throws Exception {
        // mask 2 gives the missing-delimiter value its default, the text itself.
        assertEquals("key=value", f_2.e0("key=value", '#', "none", 2, null));
        assertEquals("none", f_2.e0("key=value", '#', "none", 0, null));
        assertEquals("key", f_2.f0("key=value", "=", "none", 0, null));
        assertEquals("c", f_2.a0("a.b.c", '.', "none"));
        // mask 4 turns ignoreCase off, mask 2 starts the search at 0.
        assertEquals(1, f_2.B("aXbx", "X", 3, true, 6, null));
        // With mask 0, start 2 and ignoreCase true are kept, so the lower-case "x" at index 3 is
        // the expected match.
        assertEquals(3, f_2.B("aXbx", "X", 2, true, 0, null));
        assertEquals(3, f_2.G("abab", "b", 0, false, 2, null));
        assertTrue(f_2.p("Prefix", "pre", true, 0, null));
        // Mask 2 is expected to drop ignoreCase, and "Prefix" does not start with lower-case
        // "pre".
        assertFalse(f_2.p("Prefix", "pre", true, 2, null));
        assertEquals("a-X-b", f_2.n("a-x-b", "x", "X", false, 0, null));
        assertEquals(Arrays.asList("a", "b", "c"), f_2.S("a,b;c", new String[] {",", ";"}, false, 5, 4, null));
        assertEquals("007", f_2.L("7", 3, '0'));
        assertEquals("x", f_2.g0("  x ").toString());
        assertEquals(Long.valueOf(42L), f_2.f("42"));
        assertNull(f_2.f("4x"));
        assertEquals("a\nb", f_2.e("\n    a\n    b\n"));
        StringBuilder out = new StringBuilder();
        // A null transform is expected to append the char as is, while the lambda wraps 5 as
        // "<5>".
        f_2.a(out, 'c', null);
        f_2.a(out, 5, value -> "<" + value + ">");
        assertEquals("c<5>", out.toString());
    }
}
