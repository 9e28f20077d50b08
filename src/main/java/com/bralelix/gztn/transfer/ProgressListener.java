/*
 * Callback that counting streams use for byte totals and cancel checks.
 */
package com.bralelix.gztn.transfer;

public interface ProgressListener {
	
	public static final String CANCEL_IOEXCEPTION = "CANCEL";
	
	void transferred(int num);
	
	boolean iscancel();
}
