/*
 * Lists cameras fetched through ApiClient and, when one is tapped, looks up its real-time play
 * link and opens VideoPlayer with it. Both lookups run on their own worker threads and report to
 * mHandler with an integer code. mHandler is created in onCreate on the main thread, so the
 * dialog, the toasts and every change to camData happen there. The first list result also changes
 * the dialog text, so later link lookups show a different loading message.
 */
package com.bralelix.gztn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.bralelix.gztn.AppContext;
import com.bralelix.gztn.AppException;
import com.bralelix.gztn.R;
import com.bralelix.gztn.adapter.CamAdapter;
import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.MyCamera;
import com.bralelix.gztn.bean.PlayLink;
import com.bralelix.gztn.common.Const;
import com.bralelix.gztn.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class RtVideoSel extends BaseActivity {

	private ListView cameraLv;
	private List<MyCamera> camData;
	private CamAdapter camAdapter;
	private AppContext	appCtx;
	private LoadingDialog loading;
	private Handler 		mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rt_video_sel);
		appCtx = (AppContext) getApplication();
		loading = new LoadingDialog(this);
		cameraLv = (ListView) findViewById(R.id.camlist);
		camData = new ArrayList<MyCamera>();
		// The adapter keeps this same camData list, and the handler refills it in place before
		// calling notifyDataSetChanged, so the list object must never be replaced.
		camAdapter = new CamAdapter(this, camData); 
		cameraLv.setAdapter(camAdapter);
		
		cameraLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes camData directly because this ListView has no header or
				// footer rows.
				getRealVideoURL(camData.get(position).getId());
			}
		});
		
		// Message codes: 10 shows the loading dialog, 0 is an empty camera list, 1 carries the loaded
		// list in obj, 2 carries the PlayLink in obj (may be null), -1 carries an AppException in obj.
		// Every code except 10 hides the dialog.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					loading.hide();
					Toast.makeText(RtVideoSel.this, "无可用摄像头！", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					loading.hide();
					// This runs only after the list has loaded, so every later showing of the
					// dialog belongs to a link lookup.
					loading.setLoadText("获取视频地址中...");
					camData.clear();
					camData.addAll((List<MyCamera>) msg.obj);
					camAdapter.notifyDataSetChanged();
					break;
				case 2:
					loading.hide();
					PlayLink pl = (PlayLink) msg.obj;
					if (pl == null) {
						Toast.makeText(RtVideoSel.this, "获取视频地址失败！", Toast.LENGTH_SHORT).show();
					} else if (pl.isSuccess()){
						Intent intent = new Intent(RtVideoSel.this, VideoPlayer.class);
						intent.putExtra("video_url", pl.getLink());
						startActivity(intent);
					} else {
						Toast.makeText(RtVideoSel.this, pl.getMsg(), Toast.LENGTH_SHORT).show();
					}
					break;
				case -1:
					loading.hide();
					((AppException) msg.obj).makeToast(RtVideoSel.this);
					break;
				case 10:
					loading.show();
					break;
				}
			}
		};
		listCameras();
	}
		
	
	private void listCameras() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Code 10 is queued before the network call, and messages are handled in
					// order, so the dialog is shown before any result message hides it.
					mHandler.sendEmptyMessage(10);
					List<MyCamera> data = ApiClient.listCameras(appCtx);
					// An empty result leaves camData and the list as they were and only shows a
					// toast.
					if (data.size() == 0) {
						mHandler.sendEmptyMessage(0);
					} else {
						mHandler.sendMessage(mHandler.obtainMessage(1, data));
					}
				} catch (AppException e) {
					Message msg = Message.obtain();
					msg.what = -1;
					msg.obj = e;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	private void getRealVideoURL(final String camid) {
		new Thread() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(10);
				// The message is obtained before the try block, so the success path and the
				// failure path each fill it in and exactly one result is sent per tap.
				Message msg = Message.obtain();
				try {
					PlayLink vurl = ApiClient.getVideoURL(appCtx, camid, Const.VT_REAL);
					msg.what = 2;
					msg.obj = vurl;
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
		// The dialog is dismissed here so that its window is not left attached after the activity
		// is destroyed.
		if (loading != null) {
			loading.dismiss();
		}
	}
}
