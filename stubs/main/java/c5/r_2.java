// Stand-in for outside code: the base class that c5.f_2 extends; nothing of it is called.
package c5;

public class r_2 {
}
