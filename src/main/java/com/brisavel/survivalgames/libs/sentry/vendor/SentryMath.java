/*
 * Floor-rounding integer division and modulo for long values.
 */
package com.brisavel.survivalgames.libs.sentry.vendor;

final class SentryMath {

  private SentryMath() {}

  /** Division rounding toward negative infinity. */
  static long floorDiv(long x, long y) {
    long r = x / y;
    // Java division truncates toward zero, so when the signs differ and there is a remainder it
    // rounds one step too high; for example -7 / 2 gives -3, which is corrected to -4.
    if ((x ^ y) < 0 && (r * y != x)) {
      r--;
    }
    return r;
  }

  static long floorMod(long x, long y) {
    return x - floorDiv(x, y) * y;
  }
}
