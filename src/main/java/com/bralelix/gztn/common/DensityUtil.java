/*
 * Converts density-independent units to device pixels.
 */
package com.bralelix.gztn.common;

import android.content.Context;

public class DensityUtil {

	/**
	 * dp to pixels for the current screen, rounded.
	 */
	public static int dip2px(Context ctx, float dp) {
		// Adding 0.5 before truncating rounds the result, e.g. 3dp at density 1.5 gives 4.5, plus
		// 0.5, so 5.
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}
}
