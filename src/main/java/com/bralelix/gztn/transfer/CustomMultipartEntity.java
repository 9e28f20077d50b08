/*
 * Multipart request body that sends every write through a CountingOutputStream built around the
 * target stream, using the listener given at construction.
 */
package com.bralelix.gztn.transfer;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.IOException;
import java.io.OutputStream;

/*
 * 多部分实体：经 CountingOutputStream 写出，上报进度并响应取消
 */
public class CustomMultipartEntity extends MultipartEntity {

	private ProgressListener listener;

	public CustomMultipartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, listener));
	}
}
