/*
 * Declares an interface extending j_2 with methods b and e. It also nests a factory a_3 whose a
 * method builds an a_2 from thirteen arguments.
 */
package com.google.android.exoplayer2.source.dash;

import i2.r_2;

import j2.f0_2;
import j2.m0_2;

import java.util.List;

import n0.n1_2;

import o0.s1_2;

import r1.j_2;

public interface a_2 extends j_2 {

  interface a_3 {
    a_2 a(
        f0_2 p0,
        t1.c_2 p1,
        s1.b_2 p2,
        int p3,
        int[] p4,
        r_2 p5,
        int p6,
        long p7,
        boolean p8,
        List<n1_2> p9,
        e_2.c_2 p10,
        m0_2 p11,
        s1_2 p12);
  }

  void b(r_2 p0);

  void e(t1.c_2 p0, int p1);
}
