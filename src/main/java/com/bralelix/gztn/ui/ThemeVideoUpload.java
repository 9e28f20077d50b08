/*
 * Collects a title and description for a chosen video file and uploads it to a theme, showing
 * progress in a dialog that can only be closed by its cancel button. The theme id, file path and
 * formatted size arrive as Intent extras from the selection screen. The upload runs on a worker
 * thread that is given mHandler, so progress updates and the final result all come back as
 * Messages handled on the main thread. Cancelling works through an InterruptFlag: the dialog's
 * cancel button and onDestroy both set the flag of the upload that is running.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelix.gztn.AppContext;
import com.bralelix.gztn.AppException;
import com.bralelix.gztn.InterruptFlag;
import com.bralelix.gztn.R;
import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.common.StringUtil;
import com.bralelix.gztn.transfer.MyProgressListener;
import com.bralelix.gztn.widget.CustomDialog;

import java.io.File;

public class ThemeVideoUpload extends BaseActivity {

	private String themeid;
	private String video;
	private String size;
	private AppContext appCtx;
	private Button retBtn;
	private Button uploadBtn;
	private EditText titleTxt;
	private EditText desTxt;
	
	private ProgressBar pbar;
	private TextView fsize;
	
	private CustomDialog dialog;
	private InterruptFlag flag;
	
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_video_upload);

		Intent intent = getIntent();
		themeid = intent.getStringExtra("themeid");
		video = intent.getStringExtra("video");
		size = intent.getStringExtra("size");
		
		appCtx = (AppContext) getApplication();
		// Created up front so the dialog's cancel button and onDestroy always have a flag to set,
		// even before any upload has started.
		flag = new InterruptFlag();

		retBtn = (Button) findViewById(R.id.ret);
		uploadBtn =(Button) findViewById(R.id.upload);
		titleTxt = (EditText) findViewById(R.id.title);
		desTxt = (EditText) findViewById(R.id.descript);
		
		View content = getLayoutInflater().inflate(R.layout.video_progress, null);
		pbar = (ProgressBar) content.findViewById(R.id.progress);
		fsize = (TextView) content.findViewById(R.id.fsize);
		fsize.setText(size);
		dialog = new CustomDialog.Builder(this)
			.setTitle("上传")
			.setContent(content)
			.setNegtiveButton("取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
					// Marks the upload running now, since uploadVideo stores each new flag in this
					// field.
					flag.setCancel(true);
				}
			})
			.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		retBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		uploadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hideInput();
				String title = titleTxt.getText().toString();
				String des = desTxt.getText().toString();
				// The title is checked first, then the description. The upload starts only when
				// both are non-blank, and each missing field has its own message code.
				if(StringUtil.isBlank(title)){
					mHandler.sendEmptyMessage(1);
				}else{
					if(StringUtil.isBlank(des)){
						mHandler.sendEmptyMessage(2);
					}else{
						dialog.show();
						uploadVideo(title, des);
					}
				}
			}
		});
		
		// mHandler is assigned after the click listeners but still inside onCreate, before any
		// click can be handled. Codes 1 and 2 are form errors, 10 and 11 the true or false result
		// of the upload, minus one an exception, and UPDATE_PROGRESS moves the bar to arg1.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				switch(msg.what){
				case 1:
					Toast.makeText(ThemeVideoUpload.this, "请填写视频标题！", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(ThemeVideoUpload.this, "请填写视频描述！", Toast.LENGTH_SHORT).show();
					break;
				case 10:
					dialog.dismiss();
					// The screen stays open after either result; only retBtn finishes it.
					Toast.makeText(ThemeVideoUpload.this, "上传成功！", Toast.LENGTH_SHORT).show();
					break;
				case 11:
					dialog.dismiss();
					Toast.makeText(ThemeVideoUpload.this, "上传失败！", Toast.LENGTH_SHORT).show();
					break;
				case MyProgressListener.UPDATE_PROGRESS:
					pbar.setProgress(msg.arg1);
					break;
				case -1:
					dialog.dismiss();
					((AppException) msg.obj).makeToast(ThemeVideoUpload.this);
					break;
				}
			}
		};
	}
	
	private void hideInput(){
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		if(this.getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private void uploadVideo(final String title, final String info) {
		// A new flag for each upload, made here on the main thread: a cancel from an earlier upload
		// does not stop this one, and a cancel tapped at once is not lost.
		final InterruptFlag upFlag = flag = new InterruptFlag();
		new Thread() {
			public void run() {
				Message msg = Message.obtain();
				try {
					// mHandler is passed along so progress can arrive as UPDATE_PROGRESS messages,
					// and upFlag carries the cancel mark for this upload.
					boolean ret = ApiClient.uploadThemeVideo(appCtx, mHandler, upFlag, new File(video), title, info, themeid);
					if (ret)
						msg.what = 10;//上传成功
					else
						msg.what = 11;//上传失败
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// An upload still running stops with the screen.
		flag.setCancel(true);
		if (dialog != null)
			dialog.dismiss();
	}
}
