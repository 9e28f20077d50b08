/*
 * Splash screen that fades in and then checks the network and the server's version code. If the
 * versions match, it opens Login or logs in automatically with the stored credentials. Otherwise
 * it downloads a new APK behind a progress dialog and, after checking that the package name and
 * signatures match, starts the installer. Worker threads report to mHandler with the
 * MyProgressListener codes for download progress, -1 for an AppException, -2 for a failed download
 * and 1 when an update is needed. flag is shared with the download so the cancel button can stop
 * it.
 */
package com.bralelix.gztn.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelix.gztn.AppConfig;
import com.bralelix.gztn.AppContext;
import com.bralelix.gztn.AppException;
import com.bralelix.gztn.AppManager;
import com.bralelix.gztn.InterruptFlag;
import com.bralelix.gztn.R;
import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.AppVer;
import com.bralelix.gztn.bean.ClassItem;
import com.bralelix.gztn.bean.User;
import com.bralelix.gztn.common.ContextUtil;
import com.bralelix.gztn.transfer.MyProgressListener;
import com.bralelix.gztn.widget.CustomDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class Welcome extends BaseActivity {

	private Handler mHandler;
	private ProgressBar pbar;
	private TextView fsize;
	/**
	 * Passed to ApiClient.downloadFile; the dialog's cancel button raises it before the app exits.
	 */
	private InterruptFlag flag;
	private CustomDialog dlg;
	/**
	 * Written by the download thread and read on the main thread by installApk once the finish
	 * message arrives.
	 */
	private File target;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.welcome, null);
		
		setContentView(view);
		
		flag = new InterruptFlag(true);
		
		View content = this.getLayoutInflater().inflate(R.layout.download_progress, null);
		
		pbar = (ProgressBar) content.findViewById(R.id.progress);
		
		fsize = (TextView) content.findViewById(R.id.fsize);
		
		dlg = new CustomDialog.Builder(this)
		.setTitle("更新")
		.setContent(content)
		.setNegtiveButton("取消", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				dlg.cancel();
				flag.setCancel(true);
				
				try {
					// Pauses 200 ms after raising the cancel flag before AppExit, giving the
					// download thread a moment to see it.
					Thread.sleep(200);
				} catch (InterruptedException e) {

				}
				
				AppManager.getAppManager().AppExit(Welcome.this);
				
			}
			
		})
		.create();
		
		// The update dialog cannot be closed by back or an outside touch, only by its cancel
		// button or a finished download.
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		
		AlphaAnimation aa = new AlphaAnimation(0.4f, 1.0f);
		aa.setDuration(2000);
		view.startAnimation(aa);
		// checkVersion only runs when the 2000 ms fade ends; by then onCreate has already built
		// mHandler, which the worker threads rely on.
		aa.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				
				checkVersion();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationStart(Animation animation) {

			}
		});

		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				
				// 下载中状态
				case MyProgressListener.UPDATE_PROGRESS:
					pbar.setProgress(msg.arg1);
					break;
					
				// 显示下载文件总大小
				case MyProgressListener.NOTIFY_FSIZE:
					fsize.setText((String) msg.obj);
					break;
					
				// 下载成功
				case MyProgressListener.DOWNLOAD_FINISH:
					dlg.dismiss();
					installApk();
					break;
					
				// 下载失败
				case -2:
					Toast.makeText(Welcome.this, "下载应用程序失败！", Toast.LENGTH_SHORT).show();
					break;
					
				// 网络异常
				case -1:
				    // Errors from the version check and the auto-login both arrive here, possibly
				    // while the update dialog is showing.
				    if(dlg.isShowing())
					   dlg.dismiss();
					((AppException)msg.obj).makeToast(Welcome.this);
					break;
					
				// 需要更新
				case 1:
					dlg.show();
					downloadApk(mHandler); 
					break;
				}

			}
			
		};
		
		
	
	}
	
	/**
	 * 检查版本号, 处理版本号
	 */
	public void checkVersion(){
		
		// 判断是否有网络
		ConnectivityManager conn = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conn.getActiveNetworkInfo();
		// With no active network the activity closes and no version check happens.
		if(netInfo == null){
			// 无网络连接
			Toast.makeText(Welcome.this, "无可用网络，应用终止！", Toast.LENGTH_LONG).show();
			finish();

		}else{
			
			new Thread(){	

				@Override
				public void run(){

					// 获取服务器版本号
					try {
						AppVer appVer = ApiClient.getServerVersion();

						if(appVer.isSuccess()) {

							// 与服务器的版本号比较
							int currentVersionNumber = ((AppContext) Welcome.this.getApplication()).getVersionCode();

							// 无需更新
							if(currentVersionNumber == appVer.getVersionCode()){
								// 转页面
								AppConfig conf = new AppConfig(Welcome.this);
								Properties p = conf.get();
									
								// 没有登录记录
								if(!"1".equals(p.get("remember"))) {
									Intent intent = new Intent(Welcome.this,
											Login.class);
									startActivity(intent);
									finish();

								} else {
									// 自动登录
									doAutoLogin(p.getProperty("account"),
										        p.getProperty("password"));
								}

							}else{
								// 需要更新
								mHandler.sendEmptyMessage(1);
							}

						}else{
							// Toast 需在主线程中显示
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(Welcome.this, "获取版本号失败!", Toast.LENGTH_SHORT).show();
								}
							});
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
	}

	/**
	 * 下载apk
	 */
	private void downloadApk(final Handler handler){
		
		new Thread(){
			
			@Override
			public void run() {
				try{

					// 下载文件到本地位置
					File saveDir = new File(Environment
							.getExternalStorageDirectory().toString()
							+ "/Download");
					// The APK is always written to the same file name in the Download folder,
					// overwriting any earlier download.
					if( !saveDir.exists() ){
						saveDir.mkdirs();
					}					
					target = new File(saveDir, "gztn.apk");	// 文件
					String url = "http://download.example/app/latest";
					// 直接下载文件
					ApiClient.downloadFile(url, mHandler, flag, target);
										
				}catch(Exception e){
					  
					 handler.sendEmptyMessage(-2);
				}
			}
			
		}.start();
	}
	
	/**
	 * 自动登录
	 */
	private void doAutoLogin(final String account, final String pwd) {

		new Thread() {
			
			@Override
			public void run() {
				try {
					
					String serial = ContextUtil.getSerialNum(Welcome.this);
					String verify = ContextUtil.getVerify();
					AppContext appCtx = (AppContext) Welcome.this.getApplication();
					
					User user = ApiClient.userLogin(appCtx, account, pwd, serial, verify);

					// Login counts only when the response succeeds and getYxbz is above
					// User.INVALID; anything else leads to the Login screen.
					if (user.isSuccess() && user.getYxbz() > User.INVALID) {
						
						// 保存验证码
						try {
							ContextUtil.saveVerify(user.getVerify());
						} catch (Exception e) {
							// Wrapping the failure as an AppException routes it to the -1 error
							// toast like the other failures.
							throw AppException.run(e);
						}
						
						// 在application中的保存了当前用户信息
						appCtx.setLoginUser(user);
						appCtx.setSch_id(user.getSch_id());
						
						// 获取当前用户所属学校的班级
						if(user.getYxbz() == User.STUDENT){
							// A student gets the first class from page 1 of the school's classes;
							// an empty list becomes an AppException instead of leaving the class
							// id unset.
							List<ClassItem> class_items = ApiClient.listClassesOfSchool(appCtx, 1);
							try {
								appCtx.setClass_id(class_items.get(0).getId());
							} catch (IndexOutOfBoundsException e) {
								throw AppException.run(e);
							}
						}
						
						// 跳转主页
						Intent intent = new Intent(Welcome.this, Main.class);
						startActivity(intent);
						finish();

					} else {
						
						Intent intent = new Intent(Welcome.this,
								Login.class);
						startActivity(intent);
						finish();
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
	
	/**
	 * 安装apk
	 */
	private void installApk(){	
		
		// If the downloaded file is missing, nothing happens.
		if(target.exists()){
			
			// The archive must have the installed app's package name and signatures, or the
			// install is refused with a toast.
			if(!hasSameSignature(target)){
				Toast.makeText(Welcome.this, "下载应用程序失败！", Toast.LENGTH_SHORT).show();
				return;
			}
			
		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    intent.setDataAndType(Uri.fromFile(target), "application/vnd.android.package-archive");
		    startActivity(intent);
		   
		    // The app exits right after handing the APK to the system installer.
		    AppManager.getAppManager().AppExit(this);
			
		}
	}
	
	/**
	 * 校验安装包与当前应用的包名及签名一致
	 */
	private boolean hasSameSignature(File apk){
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// Fails when the archive cannot be parsed, carries no signatures or declares another
		// package.
		if(archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)){
			return false;
		}
		try {
			PackageInfo self = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element, so both count and
			// order must match.
			return Arrays.equals(self.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// A dialog still showing is dismissed so its window does not outlive the activity.
		if(dlg != null)
		   dlg.dismiss();
	}	
}
