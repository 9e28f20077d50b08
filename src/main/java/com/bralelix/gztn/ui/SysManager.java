/*
 * A settings screen that logs out, changes the password through a dialog, shows and clears the app
 * cache directory, and opens About. The cache size scan, the cache cleanup and the password
 * request each run on a new thread and post a coded message to mHandler, which updates the views
 * on the main thread. After a cleanup, the handler starts a fresh size scan, so the shown size
 * follows each clean. The password dialog is built once from an inflated layout, and its fields
 * are checked before the request thread starts.
 */
package com.bralelix.gztn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelix.gztn.AppConfig;
import com.bralelix.gztn.AppContext;
import com.bralelix.gztn.AppException;
import com.bralelix.gztn.AppManager;
import com.bralelix.gztn.R;
import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.common.FileUtil;
import com.bralelix.gztn.common.StringUtil;
import com.bralelix.gztn.widget.CustomDialog;
import com.bralelix.gztn.widget.LoadingDialog;

import java.io.File;

public class SysManager extends BaseActivity {
	
	private AppContext		appCtx;
	private LoadingDialog 	loading;
	
	private Button retBtn;
	
	private LinearLayout b_logout;
	private LinearLayout b_cpwd;
	private LinearLayout b_cache;
	private LinearLayout b_about;
	
	private TextView cacheTx;
	
	private EditText oldTx;
	private EditText newTx;
	private EditText confTx;
	
	private Handler mHandler;
	
	private CustomDialog pwdDialog; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_manager);
		appCtx = (AppContext) getApplication();
		// Only postChangePwd sends code 10, so this text is the only one the dialog ever shows.
		loading = new LoadingDialog(this);
		loading.setLoadText("提交中...");
		cacheTx = (TextView) findViewById(R.id.cache_size);
		retBtn = (Button) findViewById(R.id.ret);
		b_logout = (LinearLayout) findViewById(R.id.b_logout);
		b_cpwd = (LinearLayout) findViewById(R.id.b_cpwd);
		b_cache = (LinearLayout) findViewById(R.id.b_cache);
		b_about = (LinearLayout) findViewById(R.id.b_about);
		
		retBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		b_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "0" is written under the "remember" key before AppExit closes the app's
				// activities.
				new AppConfig(SysManager.this).set("remember", "0");
				AppManager.getAppManager().AppExit(SysManager.this);
			}
		});
		
		b_cpwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// pwdDialog is assigned later in onCreate, but a click can only arrive after
				// onCreate returns, so it is set by then.
				pwdDialog.show();
			}
		});
		
		b_cache.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				cleanCache();
			}
		});
		
		b_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SysManager.this, About.class);
				startActivity(intent);
			}
		});
		
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					cacheTx.setText((String)msg.obj);
					break;
				case 2:
					// arg1 carries the count returned by FileUtil.cleanCacheDir, which is shown in
					// the toast.
					int sum = msg.arg1;
					Toast.makeText(SysManager.this, "共清除" + sum + "个缓存文件!", Toast.LENGTH_SHORT).show();
					// A new scan runs after each clean, so cacheTx shows the size left behind
					// rather than the size before the cleanup.
					evalCache();
					break;
				case 3:
					loading.hide();
					// The worker autoboxed the boolean result into obj, and it is unboxed here.
					boolean ret = (Boolean) msg.obj;
					if (ret) {
						Toast.makeText(SysManager.this, "修改密码成功！", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(SysManager.this, "修改密码失败！", Toast.LENGTH_SHORT).show();
					}
					break;
				case -1:
					loading.hide();
					((AppException) msg.obj).makeToast(SysManager.this);
					break;
				case 10:
					loading.show();
					break;
				}
			};
		};
		
		View content = this.getLayoutInflater().inflate(R.layout.change_pwd, null);
		oldTx = (EditText) content.findViewById(R.id.oldpwd);
		newTx = (EditText) content.findViewById(R.id.newpwd);
		confTx = (EditText) content.findViewById(R.id.pwdconf);
		pwdDialog = new CustomDialog.Builder(this)
		.setTitle("密码修改")
		.setContent(content)
		.setPositiveButton("提交", new View.OnClickListener() {
			public void onClick(View v) {
				String oldpwd = oldTx.getText().toString();
				String newpwd = newTx.getText().toString();
				String confpwd = confTx.getText().toString();
				// The checks run in order and stop at the first failure, which shows a toast and
				// keeps the dialog open. For example, new "abc" with confirm "abd" passes the
				// blank checks and stops at the mismatch.
				if (StringUtil.isBlank(oldpwd)) {
					Toast.makeText(SysManager.this, "请填写原密码！", Toast.LENGTH_SHORT).show();
				} else if (StringUtil.isBlank(newpwd)) {
					Toast.makeText(SysManager.this, "请填写新密码！", Toast.LENGTH_SHORT).show();
				} else if (StringUtil.isBlank(confpwd)) {
					Toast.makeText(SysManager.this, "请确认新密码！", Toast.LENGTH_SHORT).show();
				} else if (!newpwd.equals(confpwd)) {
					Toast.makeText(SysManager.this, "两次密码不一致！", Toast.LENGTH_SHORT).show();
				} else {
					// The dialog closes and the request starts only after all four checks pass.
					pwdDialog.cancel();
					postChangePwd(oldpwd, newpwd);
				}
			}
		})
		.setNegtiveButton("取消", new View.OnClickListener() {
			public void onClick(View v) {
				pwdDialog.cancel();
			}
		}).create();
		
		evalCache();
	}
	
	private void evalCache() {
		new Thread() {
			@Override
			public void run() {
				// The scan of getCacheDir runs on this worker thread and posts the formatted size
				// as code 1.
				File dir = getCacheDir();
				long bytes = FileUtil.getDirSize(dir);
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = FileUtil.getFormatSize(bytes);
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	private void cleanCache() {
		new Thread() {
			@Override
			public void run() {
				File dir = getCacheDir();
				// Code 2 is posted whatever count comes back, so the toast and the rescan follow
				// every cleanup.
				int sum = FileUtil.cleanCacheDir(dir);
				Message msg = Message.obtain();
				msg.what = 2;
				msg.arg1 = sum;
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	private void postChangePwd(final String old_pwd, final String new_pwd) {
		new Thread() {
			@Override
			public void run() {
				// The loading dialog is requested before the network call, so it appears before
				// the code 3 or code -1 reply hides it.
				mHandler.sendEmptyMessage(10);
				Message msg = Message.obtain();
				try {
					boolean ret = ApiClient.changePwd(appCtx, old_pwd, new_pwd);
					msg.what = 3;
					msg.obj = ret;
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
		// Both dialogs are dismissed so that neither window stays attached after the activity is
		// destroyed.
		if (pwdDialog != null) {
			pwdDialog.dismiss();
		}
		if (loading != null) {
			loading.dismiss();
		}
	}

}
