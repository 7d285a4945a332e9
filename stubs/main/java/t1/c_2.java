// Stand-in for outside code named only as a parameter type by the dash package's a_2.
package t1;

public interface c_2 {
}
