/*
 * Supplies a device identifier, and reads and writes a verification key kept as the 'key' property
 * in a file at the root of external storage.
 */
package com.bralelix.gztn.common;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ContextUtil {
	private static final String VER_FILE = "gztn_verify_key";
	
	public static String getSerialNum(Context ctx){
		String ret = null;
		// Falls back from SIM serial to device ID to subscriber ID, then to model and OS release.
		// For example, model X1 on release 4.4 gives 'X1_4.4'.
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);  
        ret = tm.getSimSerialNumber();
        if(ret == null){
        	ret = tm.getDeviceId();
        	if(ret == null){
        		ret = tm.getSubscriberId();
        		if(ret == null){
        			ret = Build.MODEL + "_" + Build.VERSION.RELEASE;
        		}
        	}
        }
		return ret;
	}
	
	public static String getVerify(){
		String ret = null;
		File dir = Environment.getExternalStorageDirectory();
		Properties p = new Properties();
		FileInputStream fis = null;
		try{
			File f = new File(dir, VER_FILE);
			// A missing file, a read error or an absent key all return null, with no exception
			// thrown.
			if(!f.exists()) return ret;
			fis = new FileInputStream(f);
			p.load(fis);
			ret = p.getProperty("key");
		}catch(Exception e){
			
		}finally{		
			if(fis != null){
				try {
					fis.close();
				} catch (Exception e) {}
			}
		}
		return ret;
	}
	
	public static void saveVerify(String v) throws IOException{
		File dir = Environment.getExternalStorageDirectory();
		Properties p = new Properties();
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try{
			File f = new File(dir, VER_FILE);
			if(f.exists()){
				fis = new FileInputStream(f);
				// Existing properties are loaded first so that other keys survive. This happens
				// before the output stream opens, because opening it truncates the file.
				p.load(fis);
			}
			p.setProperty("key", v);
			fos = new FileOutputStream(f);
			p.store(fos, null);
		}finally{
			try{
				if(fis != null)
					fis.close();
				if(fos != null)
					fos.close();
			}catch(Exception e){}
		}
	}
}
