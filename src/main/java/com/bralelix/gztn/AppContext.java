/*
 * Process-wide holder that screens write to and read from to hand over state: the logged-in user,
 * the chosen school and class, the current function and its name, an upload value, the photos
 * picked for upload, and a per-school cache of the real-time video switch. Nothing here is
 * persisted and no access is synchronized, so the values last only as long as the process. The
 * version number and name are read from the package manager on each call.
 */
package com.bralelix.gztn;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bralelix.gztn.bean.LocalPic;
import com.bralelix.gztn.bean.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全局应用程序类：保存登录用户及各界面间传递的当前选择
 */
public class AppContext extends Application {
	/**
	 * Client id sent as CheckID with every API call.
	 */
	private static final String CHECK_ID = "gztn_android";

	private User user;
	private String sch_id;
	private String class_id;
	private int curfunc;
	private String funcname;
	private String pic_upload;
	/**
	 * Held by reference as set. LocalPic items stay mutable, so a screen that changes checked
	 * after setSelPics also changes what later readers see.
	 */
	private List<LocalPic> selPics;
	// 各学校的实时视频开关，null 表示尚未向服务器查询
	private Map<String, Boolean> rtStatus = new HashMap<String, Boolean>();

	public String getCheckId() {
		return CHECK_ID;
	}

	public User getLoginUser() {
		return user;
	}

	public void setLoginUser(User user) {
		this.user = user;
	}

	public String getSch_id() {
		return sch_id;
	}

	public void setSch_id(String sch_id) {
		this.sch_id = sch_id;
	}

	public String getClass_id() {
		return class_id;
	}

	public void setClass_id(String class_id) {
		this.class_id = class_id;
	}

	public int getCurfunc() {
		return curfunc;
	}

	public void setCurfunc(int curfunc) {
		this.curfunc = curfunc;
	}

	public String getFuncname() {
		return funcname;
	}

	public void setFuncname(String funcname) {
		this.funcname = funcname;
	}

	public Boolean getRtStatus(String sch_id) {
		return rtStatus.get(sch_id);
	}

	public void putRtStatus(String sch_id, boolean status) {
		rtStatus.put(sch_id, status);
	}

	public String getPic_upload() {
		return pic_upload;
	}

	public void setPic_upload(String pic_upload) {
		this.pic_upload = pic_upload;
	}

	public List<LocalPic> getSelPics() {
		return selPics;
	}

	public void setSelPics(List<LocalPic> selPics) {
		this.selPics = selPics;
	}

	public int getVersionCode() {
		return getPackageInfo().versionCode;
	}

	public String getVersionName() {
		return getPackageInfo().versionName;
	}

	/**
	 * Looks up this app's own package. NameNotFoundException is rethrown unchecked instead of
	 * returning null.
	 */
	private PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
