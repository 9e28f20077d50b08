/*
 * Static file helpers. They derive a name from an address, format a byte size, and sum or clear a
 * cache folder recursively. They also read and write images in the app cache directory and save a
 * downloaded picture to the shared Download folder.
 */
package com.bralelix.gztn.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

/**
 * 文件工具：图片缓存、保存与目录大小
 */
public class FileUtil {

	/**
	 * The last path segment of the address, e.g. ".../DownPhotoLink_ImgWall/p1" gives "p1".
	 */
	public static String getImgName(String url) {
		// Without a slash, lastIndexOf gives -1, so the whole string is returned. A trailing slash
		// gives an empty name.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * 1024 based, two decimals: 1536 gives "1.50KB", 500 gives "500B".
	 */
	public static String getFormatSize(long size) {
		// DecimalFormat follows the default locale, so the decimal separator may be a comma.
		// 1048576 crosses into MB and gives "1.00MB".
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	public static long getDirSize(File dir) {
		long size = 0;
		// listFiles returns null for a non-directory or on a read error, and that counts as zero.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				size += f.isDirectory() ? getDirSize(f) : f.length();
			}
		}
		return size;
	}

	/**
	 * Deletes the files below dir, keeping the directories, and returns how many were deleted.
	 */
	public static int cleanCacheDir(File dir) {
		int sum = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Subdirectories are recursed into but kept. Files that fail to delete are not
				// counted.
				if (f.isDirectory()) {
					sum += cleanCacheDir(f);
				} else if (f.delete()) {
					sum++;
				}
			}
		}
		return sum;
	}

	/**
	 * Reads a cached image from the cache directory, or null when it cannot be decoded.
	 */
	public static Bitmap getBitmap(Context ctx, String name) {
		return BitmapFactory.decodeFile(new File(ctx.getCacheDir(), name).getAbsolutePath());
	}

	public static void saveImage(Context ctx, String name, Bitmap bitmap) throws IOException {
		FileOutputStream fos = new FileOutputStream(new File(ctx.getCacheDir(), name));
		try {
			// PNG is lossless, so the quality of 100 has no effect. Closing in finally releases
			// the file even if compress throws.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			fos.close();
		}
	}

	/**
	 * Copies the stream to the Download folder of external storage, named name + PIC_EXT.
	 */
	public static void saveImageByStream(Context ctx, String name, InputStream in) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "Download");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, name + Const.PIC_EXT);
		FileOutputStream fos = new FileOutputStream(file);
		try {
			byte[] buf = new byte[Const.BUF_SIZE];
			int len;
			// The input is read to its end but never closed here, so the caller owns it. An
			// existing file of the same name is overwritten.
			while ((len = in.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
		} finally {
			fos.close();
		}
	}
}
