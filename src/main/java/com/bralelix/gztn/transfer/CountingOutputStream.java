/*
 * Wraps an output stream and refuses array writes once the listener reports cancel; otherwise it
 * reports the running byte total after each write.
 */
package com.bralelix.gztn.transfer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/*
 * 封装原生输出流，监听传输进度
 */
public class CountingOutputStream extends FilterOutputStream {
		
	private int transferred = 0;
	private ProgressListener listener;
	
	public CountingOutputStream(OutputStream os, ProgressListener progressListener){
		super(os);
		listener = progressListener;
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		// The CANCEL_IOEXCEPTION message marks the failure as a cancel.
		if(listener.iscancel())
			throw new IOException(ProgressListener.CANCEL_IOEXCEPTION);
		super.write(buffer, offset, length);
		transferred += length;
		listener.transferred(transferred);
	}
	
	@Override
	public void write(byte[] buffer) throws IOException {
		if(listener.iscancel())
			throw new IOException(ProgressListener.CANCEL_IOEXCEPTION);
		// Writes to out directly, because FilterOutputStream.write(byte[]) calls the
		// three-argument write and would count twice.
		out.write(buffer);
		transferred += buffer.length;
		listener.transferred(transferred);
	}
}
