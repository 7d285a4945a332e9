// Stand-in for outside code named only as a parameter type by a_2.
package com.google.android.exoplayer2.source.dash;

public interface e_2 {
    interface c_2 {
    }
}
