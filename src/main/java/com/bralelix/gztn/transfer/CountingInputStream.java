/*
 * Wraps an input stream and reports the running byte total to a ProgressListener after every array
 * read, even one that returns -1.
 */
package com.bralelix.gztn.transfer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * 封装原始输入流，主动获取下载大小
 */
public class CountingInputStream extends FilterInputStream {
	
	private int transferred = 0; //已传输的数量
	private ProgressListener listener;
		
	public CountingInputStream(InputStream is, ProgressListener progressListener){
		super(is);
		listener = progressListener;
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		int len = super.read(buffer, byteOffset, byteCount);
		if(len > 0)
			transferred+=len;//更新进度
		listener.transferred(transferred);
		return len;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		// Reads from in directly, because FilterInputStream.read(byte[]) calls the three-argument
		// read and would count each chunk twice.
		int len = in.read(buffer);
		if(len > 0)
			transferred += len;
		listener.transferred(transferred);
		return len;
	}
}
