/*
 * Wraps each failure the app reports in one checked type. The static factories pick a kind from
 * the cause or from an HTTP status, and makeToast later turns that kind into a short toast on the
 * given Context. ImageZoomDialog shows the usual pattern: the exception is caught on a worker
 * thread and the toast is shown on the main thread.
 */
package com.bralelix.gztn;

import android.content.Context;
import android.widget.Toast;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * 应用异常：记录异常类型，并以对应的提示信息告知用户
 */
public class AppException extends Exception {

	private static final byte TYPE_NETWORK = 1;
	private static final byte TYPE_SOCKET = 2;
	private static final byte TYPE_HTTP_CODE = 3;
	private static final byte TYPE_HTTP_ERROR = 4;
	private static final byte TYPE_IO = 5;
	private static final byte TYPE_RUN = 6;
	private static final byte TYPE_CANCEL = 7;

	private byte type;
	/**
	 * Only http(int) sets a real status here; every other factory passes zero.
	 */
	private int code;

	private AppException(byte type, int code, Exception cause) {
		super(cause);
		this.type = type;
		this.code = code;
	}

	public static AppException http(int code) {
		return new AppException(TYPE_HTTP_CODE, code, null);
	}

	public static AppException http(Exception e) {
		return new AppException(TYPE_HTTP_ERROR, 0, e);
	}

	/**
	 * No route to the server is told apart from a broken or timed out connection and other I/O
	 * failures.
	 */
	public static AppException network(Exception e) {
		// ConnectException is a subclass of SocketException, so it must be tested before the
		// SocketException branch or it would get the socket message.
		if (e instanceof UnknownHostException || e instanceof ConnectException) {
			return new AppException(TYPE_NETWORK, 0, e);
		} else if (e instanceof SocketException || e instanceof SocketTimeoutException) {
			return new AppException(TYPE_SOCKET, 0, e);
		}
		return new AppException(TYPE_IO, 0, e);
	}

	public static AppException run(Exception e) {
		return new AppException(TYPE_RUN, 0, e);
	}

	public static AppException cancel_upload(Exception e) {
		return new AppException(TYPE_CANCEL, 0, e);
	}

	public void makeToast(Context ctx) {
		String msg;
		switch (type) {
		case TYPE_NETWORK:
			msg = ctx.getString(R.string.network_not_connected);
			break;
		case TYPE_SOCKET:
			msg = ctx.getString(R.string.socket_exception_error);
			break;
		case TYPE_HTTP_CODE:
			// The status is formatted into the string, e.g. 500 appears in the server-error text.
			msg = ctx.getString(R.string.http_status_code_error, code);
			break;
		case TYPE_HTTP_ERROR:
			msg = ctx.getString(R.string.http_exception_error);
			break;
		case TYPE_IO:
			msg = ctx.getString(R.string.io_exception_error);
			break;
		case TYPE_CANCEL:
			msg = ctx.getString(R.string.upload_cancel);
			break;
		default:
			// TYPE_RUN has no case of its own and lands here, as would any unknown type.
			msg = ctx.getString(R.string.app_run_code_error);
			break;
		}
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}
}
