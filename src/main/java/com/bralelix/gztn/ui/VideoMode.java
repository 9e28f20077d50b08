/*
 * Embeds one of two sub-activities in a container and switches between them with two image
 * buttons, swapping each button between its selected and unselected drawable. The first button
 * shows VideoSel directly. The second first reads a live-video status cached per school in
 * AppContext. If nothing is cached, a background check runs and reports back to the UI thread
 * through mHandler as numbered messages. Only a true status leads to goToRtVideos, and checked
 * stops repeat taps from reloading the same content.
 */
package com.bralelix.gztn.ui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bralelix.gztn.AppContext;
import com.bralelix.gztn.AppException;
import com.bralelix.gztn.R;
import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.widget.LoadingDialog;

/* 视频模式题图部分 
 */
public class VideoMode extends ActivityGroup {
	private LinearLayout container;//采用代码的方式将整个activity的界面放入该容器
	private ImageView retBtn;//返回键
	private ImageView btn1;	//录像视频
	private ImageView btn2;		//实时视频
	/**
	 * Null until the simulated click at the end of onCreate; after that it is only ever btn1 or
	 * btn2, each of which carries a CheckInfo tag.
	 */
	private ImageView checked;	//当前button选择状态
	private LoadingDialog loading;
	/**
	 * Created after btn2's listener is set, which works because that listener only runs on a later
	 * tap, and the simulated click goes to btn1, which never uses the handler.
	 */
	private Handler mHandler;
	private AppContext appCtx;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_mode);
		//提供信息提示状态消息框对象
		loading = new LoadingDialog(this);
		loading.setLoadText("检测实时视频状态...");
		appCtx = (AppContext) getApplication();
		container = (LinearLayout) findViewById(R.id.container);
		retBtn = (ImageView) findViewById(R.id.ret);
		btn1 = (ImageView) findViewById(R.id.btn1);
		btn2 = (ImageView) findViewById(R.id.btn2);
		//设置信息提示图片id以及寄宿标签tag
		CheckInfo cinfo1 = new CheckInfo(R.drawable.saving_video_btn_sel, R.drawable.saving_video_btn);
		btn1.setTag(cinfo1);
		CheckInfo cinfo2 = new CheckInfo(R.drawable.real_video_btn_sel, R.drawable.real_video_btn);
		btn2.setTag(cinfo2);
		//设置监听器
		retBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (checked != btn1) {
					// The container holds one embedded screen at a time; clearing it also detaches
					// a decor view that may be added again later, which a view that still has a
					// parent would not allow.
					container.removeAllViews();	//移除容器所有view
					Intent intent = new Intent(VideoMode.this, VideoSel.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);	//single top模式
					// Each sub-activity has its own id in the local activity manager, so with the
					// single-top flag a return to this tab can reuse the running sub-activity
					// instead of building a new one.
					Window subActivity = getLocalActivityManager().startActivity("zaiyuan", intent);
					container.addView(subActivity.getDecorView(), LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);	//容器添加新的视图
					CheckInfo tag = (CheckInfo) btn1.getTag();
					btn1.setImageBitmap(BitmapFactory.decodeResource(getResources(), 
							tag.getCheck_res()));	//设置新的点击后的选中图片
					if (checked != null) {	//如果此前有选中项
						CheckInfo ctag = (CheckInfo) checked.getTag();
						checked.setImageBitmap(BitmapFactory.decodeResource(getResources(), 
								ctag.getUncheck_res()));
					}
					checked = btn1;
				}
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (checked != btn2) {
					//获取实时视频状态
					Boolean status = appCtx.getRtStatus(appCtx.getSch_id());
					if (status == null) {	//若状态不存在
						//需要对服务器发送请求确认状态
						checkRTVideoEnable();
					} else if (status) {	//存在 为true
						goToRtVideos();
					} else {	//存在 为false
						mHandler.sendEmptyMessage(2);	//发送未开放实时视频的提示消息
					}
				}
			}
		});
		//设置消息处理
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages run on the UI thread in the order the worker sent them: 10 shows the
				// dialog, then either 1 with a result code or -1 with the exception.
				switch (msg.what) {
				case 1:
					loading.hide();
					// Result codes: -1 caches nothing, so the next tap checks again; 0 caches
					// false and warns; 1 caches true and opens the live list; any other value only
					// closes the dialog.
					int ret = msg.arg1; 
					if (ret == -1) {
						Toast.makeText(VideoMode.this, "检测实时视频状态失败！", Toast.LENGTH_SHORT).show();
					} else if (ret == 0) {
						appCtx.putRtStatus(appCtx.getSch_id(), false);
						Toast.makeText(VideoMode.this, "未开放实时视频！", Toast.LENGTH_SHORT).show();
					} else if (ret == 1) {
						appCtx.putRtStatus(appCtx.getSch_id(), true);
						goToRtVideos();
					}
					break;
				case 2:
					Toast.makeText(VideoMode.this, "未开放实时视频！", Toast.LENGTH_SHORT).show();
					break;
				case 10:		
					loading.show();
					break;
				case -1:
					loading.hide();
					((AppException)msg.obj).makeToast(VideoMode.this);
					break;					
				}					
			}
		};
		//模拟一次点击，设置默认选中button
		btn1.performClick();
	}
	/**
	 * 检测实时视频状态
	 */
	private void checkRTVideoEnable() {
		new Thread() {
			public void run() {
				try {
					mHandler.sendEmptyMessage(10);	//发送正在检测实时视频状态的消息
					Message msg = Message.obtain();
					// Blocking network call, hence the worker thread; an AppException skips the
					// result message and is passed on as message -1 instead.
					int ret = ApiClient.checkRTVideoEnable(appCtx); //检测实时视频状态
					msg.what = 1;
					msg.arg1 = ret;
					mHandler.sendMessage(msg);
				} catch (AppException e) {
					Message msg = Message.obtain();
					msg.what = -1;
					msg.obj = e;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	/**
	 * Shows RtVideoSel in the container and only then selects btn2, so a check that fails or finds
	 * live video closed leaves btn2 free to be tapped again. The handler calls it only after the
	 * status for the current school is true.
	 */
	public void goToRtVideos() {
		container.removeAllViews();
		Intent intent = new Intent(VideoMode.this, RtVideoSel.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);	//single top模式
		Window subActivity = getLocalActivityManager().startActivity("shishi", intent);
		container.addView(subActivity.getDecorView(), LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);	//容器添加新的视图		
		//设置新的按钮图片显示
		CheckInfo tag = (CheckInfo) btn2.getTag();
		btn2.setImageBitmap(BitmapFactory.decodeResource(getResources(), 
				tag.getCheck_res()));	//设置新的点击后的选中图片
		if (checked != null) {	//如果此前有选中项
			CheckInfo ctag = (CheckInfo) checked.getTag();
			checked.setImageBitmap(BitmapFactory.decodeResource(getResources(), 
					ctag.getUncheck_res()));
		}
		checked = btn2;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog's window from outliving the activity.
		if (loading != null) {
			loading.dismiss();
		}
	}
	/**
	 * 用于button选中以及未选中的状态信息提示类
	 * ①选中时图片id
	 * ②未选中时图片id
	 */
	private static class CheckInfo {
		private int check_res;	//选中时图片id
		private int uncheck_res;	//未选中时图片id
		/**
		 * 构造器
		 * @param check_res 选中时图片id
		 * @param uncheck_res 未选中时图片id
		 */
		public CheckInfo(int check_res, int uncheck_res) {
			this.check_res = check_res;
			this.uncheck_res = uncheck_res;
		}
		public int getCheck_res() {
			return check_res;
		}
		public int getUncheck_res() {
			return uncheck_res;
		}		
	}
}
