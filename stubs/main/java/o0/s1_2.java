// Stand-in for outside code named only as a parameter type by the dash package's a_2.
package o0;

public interface s1_2 {
}
