// Stand-in for outside code: the interface that the dash package's a_2 extends; nothing of it is called.
package r1;

public interface j_2 {
}
