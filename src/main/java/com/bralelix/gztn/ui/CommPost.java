/*
 * Posts a comment for an item whose id and ctype arrive as intent extras. Submit hides the
 * keyboard, checks the text locally and, if it passes, sends it on a background thread. Each
 * outcome, whether a local check or a server reply, reaches mHandler as a message code that drives
 * the loading dialog and a toast.
 */
package com.bralelix.gztn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bralelix.gztn.AppContext;
import com.bralelix.gztn.AppException;
import com.bralelix.gztn.R;
import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.common.StringUtil;
import com.bralelix.gztn.widget.LoadingDialog;

public class CommPost extends BaseActivity {
	
	private AppContext appCtx;
	private Button retBtn, subBtn;
	private EditText commTx;
	private String id, ctype;
	private LoadingDialog loading;
	
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.comm_post);
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		ctype = intent.getStringExtra("ctype");
		loading = new LoadingDialog(this);
		loading.setLoadText("提交中...");
		
		appCtx = (AppContext)getApplication();
		retBtn = (Button)findViewById(R.id.ret);
		subBtn = (Button)findViewById(R.id.submit);
		commTx = (EditText)findViewById(R.id.comment);
		
		retBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Blank text sends code 1 and text shorter than four characters sends code 2, so "abc" is
		// rejected while "abcd" is posted; only text that passes both checks starts a request.
		subBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInput();
				String comment = commTx.getText().toString();
				if (StringUtil.isBlank(comment)) {
					mHandler.sendEmptyMessage(1);
				} else if (comment.length() < 4) {
					mHandler.sendEmptyMessage(2);
				} else {
					postComm(comment);
				}
			}
		});
		
		// mHandler is assigned after the listeners are set but still within onCreate, before any
		// click can arrive.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Codes: -1 is a request error with the AppException as obj, 1 and 2 are
				// validation failures, 5 shows the loading dialog, 10 means accepted and 11 means
				// rejected by the server; each request outcome hides the dialog.
				switch (msg.what) {
				case -1:
					loading.hide();
					((AppException)msg.obj).makeToast(CommPost.this);
					break;
				case 1:
					Toast.makeText(CommPost.this, "请填写评论内容！", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(CommPost.this, "评论字数太少！", Toast.LENGTH_SHORT).show();
					break;
				case 5:
					loading.show();
					break;
				case 10:
					loading.hide();
					Toast.makeText(CommPost.this, "提交评论成功！", Toast.LENGTH_SHORT).show();
					break;
				case 11:
					loading.hide();
					Toast.makeText(CommPost.this, "提交评论失败！", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}
	
	private void hideInput() {
		InputMethodManager imm = 
				(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Without a focused view there is no window token to pass, so the keyboard is left as it
		// is.
		if (getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private void postComm(final String comment) {
		new Thread() {
			@Override
			public void run() {
				// The show message is queued from this thread before the result message, so the
				// dialog is shown before it is hidden.
				mHandler.sendEmptyMessage(5);
				Message msg = Message.obtain();
				
				try {
					boolean ret = ApiClient.postComm(appCtx, id, ctype, comment);
					if (ret) {
						msg.what = 10;
					} else {
						msg.what = 11;
					}
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Dismisses the loading dialog so it does not stay attached to the finished activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loading != null) loading.dismiss();
	}
}
