/*
 * Lazily created singleton that tracks live activities in registration order, so that AppExit can
 * finish all of them at once. BaseActivity adds and removes the entries.
 */
package com.bralelix.gztn;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 应用程序Activity管理：BaseActivity 创建时登记、销毁时注销，退出时关闭全部界面
 */
public class AppManager {
	private static AppManager instance;
	private Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/**
	 * Finishes every registered activity. The process itself is left to the system.
	 */
	public void AppExit(Context context) {
		// Looping over a copy keeps the loop valid if removeActivity changes the stack meanwhile.
		// The clear afterwards turns later removals into no-ops.
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			activity.finish();
		}
		activityStack.clear();
	}
}
