// Stand-in for the HL SDK's com.norvefen.tools.WDecimal (not bundled): rounded division.
package com.norvefen.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class WDecimal {
	/** a / b rounded half-up to scale decimals. */
	public static double divide(double a, double b, int scale) {
		return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), scale, RoundingMode.HALF_UP).doubleValue();
	}
}
