// Stand-in for outside code named only as a parameter type by the dash package's a_2.
package n0;

public interface n1_2 {
}
