// Stand-in for outside code named only as a parameter type by the dash package's a_2.
package i2;

public interface r_2 {
}
