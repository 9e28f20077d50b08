/*
 * A volatile cancel switch, so a write on one thread is seen by the other without locking.
 */
package com.bralelix.gztn;

/**
 * 传输中断标志：由界面设置，传输线程读取
 */
public class InterruptFlag {
	private volatile boolean cancel;

	public InterruptFlag() {
	}

	public InterruptFlag(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
