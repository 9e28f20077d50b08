/*
 * Base for screens that registers each instance with AppManager when it is created and drops it
 * when it is destroyed. Subclasses must call through to super in both methods.
 */
package com.bralelix.gztn.ui;

import android.app.Activity;
import android.os.Bundle;

import com.bralelix.gztn.AppManager;

/**
 * 界面基类：在 AppManager 中登记，以便退出时统一关闭
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().removeActivity(this);
	}
}
