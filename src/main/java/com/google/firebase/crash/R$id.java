/*
 * Exposes one Android id resource identifier as a compile-time integer constant.
 */
package com.google.firebase.crash;

public final class R$id {
   public static final int crash_reporting_present = 0x7f08004c;
}
