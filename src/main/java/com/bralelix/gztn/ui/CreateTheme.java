/*
 * Form for creating a theme or, when the "posttype" extra equals THEME_EDIT, editing one prefilled
 * from the intent extras. The user picks a title, a description and one of nine icons. Submitting
 * validates the form on the UI thread, then postTheme calls ApiClient.postTheme on a background
 * thread. Every outcome reaches mHandler as a message code: 1 to 3 are validation toasts, 5 shows
 * the loading dialog, 10 or 11 report the server's success or failure, and -1 carries an
 * AppException. The post's subtype comes from the app's current function.
 */
package com.bralelix.gztn.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelix.gztn.AppContext;
import com.bralelix.gztn.AppException;
import com.bralelix.gztn.R;
import com.bralelix.gztn.adapter.IconAdapter;
import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.IconItem;
import com.bralelix.gztn.common.Const;
import com.bralelix.gztn.common.StringUtil;
import com.bralelix.gztn.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class CreateTheme extends BaseActivity {

	private TextView head;
	private Button retBtn;
	private Button subBtn;
	private EditText infoTx;
	private EditText titleTx;

	private String posttype;// THEME_ADD,THEME_EDIT
	/**
	 * Set only in edit mode. For a new theme it stays null when passed to ApiClient.postTheme.
	 */
	private String themeid;
	private Spinner iconSpin;
	private List<IconItem> data;
	private IconAdapter iconAdapter;

	private LoadingDialog loading;
	private Handler mHandler;
	private AppContext appCtx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ctheme);

		appCtx = (AppContext) getApplication();

		head = (TextView) findViewById(R.id.head);
		retBtn = (Button) this.findViewById(R.id.ret);
		subBtn = (Button) this.findViewById(R.id.submit);
		iconSpin = (Spinner) findViewById(R.id.icon);
		titleTx = (EditText) findViewById(R.id.title);
		infoTx = (EditText) findViewById(R.id.descript);

		loading = new LoadingDialog(this);
		loading.setLoadText("提交中...");

		// 启动方式
		Intent it = this.getIntent();
		posttype = it.getStringExtra("posttype");

		if (Const.THEME_EDIT.equals(posttype)) {
			themeid = it.getStringExtra("_id");
			titleTx.setText(it.getStringExtra("title"));
			infoTx.setText(it.getStringExtra("descript"));
		}

		// Any posttype other than THEME_ADD, including a missing one, gets the edit heading.
		if (Const.THEME_ADD.equals(posttype)) {
			head.setText("新建主题");
		} else {
			head.setText("修改主题");
		}

		// Each icon id is its list position plus one, which the edit-mode selection below relies
		// on.
		data = new ArrayList<IconItem>();
		data.add(new IconItem("1", "主题图标1", R.drawable.theme1));
		data.add(new IconItem("2", "主题图标2", R.drawable.theme2));
		data.add(new IconItem("3", "主题图标3", R.drawable.theme3));
		data.add(new IconItem("4", "主题图标4", R.drawable.theme4));
		data.add(new IconItem("5", "主题图标5", R.drawable.theme5));
		data.add(new IconItem("6", "主题图标6", R.drawable.theme6));
		data.add(new IconItem("7", "主题图标7", R.drawable.theme7));
		data.add(new IconItem("8", "主题图标8", R.drawable.theme8));
		data.add(new IconItem("9", "主题图标9", R.drawable.theme9));

		iconAdapter = new IconAdapter(this, data);
		iconSpin.setAdapter(iconAdapter); // 为spinner绑定我们定义好的数据适配器

		if (Const.THEME_EDIT.equals(posttype)) {
			int icon = it.getIntExtra("icon", 1);
			// The stored icon number maps back to a spinner position. Icon 4 selects position 3,
			// whose id is "4". A missing extra defaults to 1, which is position 0.
			iconSpin.setSelection(icon - 1);
		}

		retBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CreateTheme.this.finish();
			}
		});

		// This listener can only fire after onCreate returns, and by then mHandler has been
		// assigned further down.
		subBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CreateTheme.this.hideInput();
				String title = titleTx.getText().toString();
				String des = infoTx.getText().toString();
				IconItem selected = (IconItem) iconSpin.getSelectedItem();
				// The checks run in order, and only the first missing field is reported before
				// returning.
				if (StringUtil.isBlank(title)) {
					mHandler.sendEmptyMessage(1);
					return;
				} else if (StringUtil.isBlank(des)) {
					mHandler.sendEmptyMessage(2);
					return;
				} else if (selected == null) {
					mHandler.sendEmptyMessage(3);
					return;
				}
				// The selected item's id string ("1" to "9") is what gets sent as the icon.
				postTheme(selected.getId(), title, des);
			}
		});

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					Toast.makeText(CreateTheme.this, "请填写主题标题！",
							Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(CreateTheme.this, "请填写主题描述！",
							Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(CreateTheme.this, "请选择主题图标！",
							Toast.LENGTH_SHORT).show();
					break;
				case 5:
					loading.show();
					break;
				case 10:
					loading.hide();
					if (Const.THEME_ADD.equals(posttype)) {
						Toast.makeText(CreateTheme.this, "新建主题成功！",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(CreateTheme.this, "修改主题成功！",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 11:
					loading.hide();
					if (Const.THEME_ADD.equals(posttype)) {
						Toast.makeText(CreateTheme.this, "新建主题失败！",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(CreateTheme.this, "修改主题失败！",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case -1:
					loading.hide();
					((AppException) msg.obj).makeToast(CreateTheme.this);
					break;
				default:
					break;
				}
			}
		};

	}

	/*
	 * 隐藏键盘
	 */
	private void hideInput() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (this.getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void postTheme(final String icon, final String title,
			final String info) {
		new Thread() {
			public void run() {
				// Posted from the worker thread; the handler shows the dialog on the UI thread
				// before the request runs.
				mHandler.sendEmptyMessage(5);
				Message msg = Message.obtain();
				try {
					int func = appCtx.getCurfunc();
					// If the current function is neither FUNC_SPZL nor FUNC_SPZY, the subtype is
					// sent as an empty string.
					String subtype = "";
					if (func == Const.FUNC_SPZL) {
						subtype = "SPZL";
					} else if (func == Const.FUNC_SPZY) {
						subtype = "SPZY";
					}

					boolean ret = ApiClient.postTheme(appCtx, posttype,
							subtype, icon, title, info, themeid);

					// The activity stays open after either result; only a toast tells the user the
					// outcome.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here releases the dialog's window together with the activity. The success
		// paths only hide it.
		if (loading != null) {
			loading.dismiss();
		}
	}

}
