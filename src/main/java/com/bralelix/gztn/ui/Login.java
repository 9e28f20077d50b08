/*
 * Login screen with a looping animated image. After checking that both fields are filled, a
 * background thread calls ApiClient.userLogin with the device serial and the stored verify value.
 * An accepted user is saved (credentials through AppConfig, the new verify value, and the login
 * user and school in AppContext), then Main is started and this activity finishes. Students also
 * get the first class from page 1 of the school's class list. Failures reach mHandler as code 1
 * with the server's error text or -1 with an AppException; code 10 shows the loading dialog.
 */
package com.bralelix.gztn.ui;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bralelix.gztn.AppConfig;
import com.bralelix.gztn.AppContext;
import com.bralelix.gztn.AppException;
import com.bralelix.gztn.R;
import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.ClassItem;
import com.bralelix.gztn.bean.User;
import com.bralelix.gztn.common.ContextUtil;
import com.bralelix.gztn.common.StringUtil;
import com.bralelix.gztn.widget.LoadingDialog;

import java.util.List;
import java.util.Properties;

public class Login extends BaseActivity {

	private ImageView playImg;

	private EditText account;
	private EditText pwd;
	private Button logbtn;

	private LoadingDialog loading;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		initPlayImg();

		loading = new LoadingDialog(this);
		loading.setLoadText("正在登录...");

		account = (EditText) findViewById(R.id.account);
		pwd = (EditText) findViewById(R.id.pwd);
		logbtn = (Button) findViewById(R.id.logbtn);

		logbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				final String acctxt = account.getText().toString();
				final String pwdtxt = pwd.getText().toString();

				if (StringUtil.isBlank(acctxt) || StringUtil.isBlank(pwdtxt)) {
					Toast.makeText(Login.this, "请填写完整登录信息！",
							Toast.LENGTH_SHORT).show();
					return;
				}

				new Thread() {
					public void run() {
						try {
							// Shows the loading dialog through the UI-thread handler before the
							// network calls start.
							mHandler.sendEmptyMessage(10);

							String serial = ContextUtil.getSerialNum(Login.this);
							String verify = ContextUtil.getVerify();
							AppContext appCtx = (AppContext) getApplication();

							User user = ApiClient.userLogin(appCtx, acctxt,
									pwdtxt, serial, verify);
							// Login goes ahead only when the call succeeded and getYxbz is above
							// INVALID. Otherwise the user's error text is shown.
							if (user.isSuccess() && user.getYxbz() > User.INVALID) {

								Properties p = new Properties();
								p.put("account", acctxt);
								p.put("password", pwdtxt);
								p.put("remember", "1");
								AppConfig config = new AppConfig(Login.this);
								config.set(p);

								// 保存Verify
								try {
									ContextUtil.saveVerify(user.getVerify());
								} catch (Exception e) {
									throw AppException.run(e);
								}

								appCtx.setLoginUser(user);

								appCtx.setSch_id(user.getSch_id());

								// 默认选中第一个班级
								if (user.getYxbz() == User.STUDENT) {
									List<ClassItem> classes = ApiClient
											.listClassesOfSchool(appCtx, 1);
									try {
										appCtx.setClass_id(classes.get(0).getId());
									} catch (IndexOutOfBoundsException e) {
										throw AppException.run(e);
									}
								}
								// The loading dialog is not hidden on this path. finish leads to
								// onDestroy, which dismisses it.
								Intent intent = new Intent(Login.this,
										Main.class);
								startActivity(intent);
								Login.this.finish();

							} else {
								Message msg = Message.obtain();
								msg.what = 1;
								msg.obj = user.getError();
								mHandler.sendMessage(msg);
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
		});

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					loading.hide();
					Toast.makeText(Login.this, (String) msg.obj,
							Toast.LENGTH_SHORT).show();
					break;
				case 10:
					loading.show();
					break;
				case -1:
					loading.hide();
					((AppException) msg.obj).makeToast(Login.this);
					break;
				default:
					break;
				}
			}
		};

	}

	/**
	 * The animation drawable is set as the image's background and started at once, so it plays as
	 * soon as the screen appears.
	 */
	private void initPlayImg() {
		playImg = (ImageView) findViewById(R.id.playimg);
		AnimationDrawable ad = (AnimationDrawable) getResources().getDrawable(
				R.drawable.play_img);
		playImg.setBackgroundDrawable(ad);
		ad.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loading != null) {
			loading.dismiss();
		}
	}

}
