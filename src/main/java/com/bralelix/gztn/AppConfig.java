/*
 * Keeps string settings in a private app file as Java properties. get loads the whole file into a
 * fresh Properties object. Each set reads the file, lays the new keys over it and rewrites the
 * file in full.
 */
package com.bralelix.gztn;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 应用配置：保存在应用私有文件中的键值对
 */
public class AppConfig {
	private static final String CONFIG_FILE = "config";

	private Context ctx;

	public AppConfig(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Returns the stored properties, empty when the file is missing or unreadable.
	 */
	public Properties get() {
		Properties p = new Properties();
		FileInputStream fis = null;
		try {
			fis = ctx.openFileInput(CONFIG_FILE);
			p.load(fis);
		} catch (IOException e) {
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}
		return p;
	}

	/**
	 * Merges ps into the stored properties and writes them back.
	 */
	public void set(Properties ps) {
		// Reading first keeps the keys that ps lacks. MODE_PRIVATE replaces the file, so writing
		// ps alone would drop them.
		Properties p = get();
		p.putAll(ps);
		FileOutputStream fos = null;
		try {
			fos = ctx.openFileOutput(CONFIG_FILE, Context.MODE_PRIVATE);
			p.store(fos, null);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
	}

	public void set(String key, String value) {
		Properties p = new Properties();
		p.setProperty(key, value);
		set(p);
	}
}
