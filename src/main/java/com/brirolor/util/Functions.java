/*
 * Rounds v half up to scale decimals, working on the exact binary value of v.
 */
package com.brirolor.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Functions {

	private Functions() {
	}

	/**
	 * 四舍五入保留scale位小数
	 */
	public static double scaleDouble(double v, int scale) {
		return new BigDecimal(v).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}
}
