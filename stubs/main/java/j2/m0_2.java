// Stand-in for outside code named only as a parameter type by the dash package's a_2.
package j2;

public interface m0_2 {
}
