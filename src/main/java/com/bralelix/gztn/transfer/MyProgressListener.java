/*
 * Turns running byte totals into percentage messages for a Handler, tagged with a position, and
 * polls an optional InterruptFlag for cancel.
 */
package com.bralelix.gztn.transfer;

import android.os.Handler;
import android.os.Message;

import com.bralelix.gztn.InterruptFlag;

public class MyProgressListener implements ProgressListener {
	
	public static final int UPDATE_PROGRESS = 100;
	public static final int DOWNLOAD_FINISH = 50;
	public static final int NOTIFY_FSIZE = 20;
	
	private int total;
	private Handler handler;
	private int pos;
	private InterruptFlag flag;
	
	public MyProgressListener(Handler handler, int position, InterruptFlag flag){
		this.handler = handler;
		pos = position;
		this.flag = flag;
	}
	
	public void setTotal(int size){
		total = size;
	}

	@Override
	public void transferred(int num) {
		// For example, total 4096 and num 1024 give 25. setTotal must come first, because with
		// total 0 the float division yields NaN or Infinity.
		int progress = (int) ((((float)num / total) * 100));
		sendMsg(progress);
	}

	@Override
	public boolean iscancel() {
		// A null flag means the transfer is never cancelled.
		return flag == null ? false : flag.isCancel();
	}

	private void sendMsg(int progress){
		Message msg = Message.obtain();
		// arg2 carries the position given to the constructor.
		msg.what = UPDATE_PROGRESS;
		msg.arg1 = progress;
		msg.arg2 = pos;
		handler.sendMessage(msg);
	}
	
}
