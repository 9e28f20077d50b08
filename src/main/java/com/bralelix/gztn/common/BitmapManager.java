/*
 * Loads an image into an ImageView from a shared soft-reference memory map, else from a file in
 * the app cache directory, else from the network on a shared five-thread pool. A download is put
 * in the memory map on the worker thread. A Handler on the calling thread then shows it and writes
 * it to disk. The loading dialog exists only when a Context is given.
 */
package com.bralelix.gztn.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.widget.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * 异步加载Bitmap
 */
public class BitmapManager {
	
	/**
	 * Shared by all instances. Soft references let the system reclaim bitmaps under memory
	 * pressure, so a stored entry never guarantees a hit. Synchronized, since the pool threads
	 * write it while the UI thread reads it.
	 */
	private static Map<String, SoftReference<Bitmap>> cache;
	
	/**
	 * Static, so every instance queues downloads on the same five threads.
	 */
	private static ExecutorService pool;
	private LoadingDialog loading;
	
	static {
		cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
		pool = Executors.newFixedThreadPool(5);
	}
	
	public BitmapManager(){}
	
	public BitmapManager(Context ctx){
		loading = new LoadingDialog(ctx);
		loading.setLoadText("获取中...");
	}
	
	public void loadBitMap(final String url, final ImageView imageView)
	{
		final Bitmap bitmap = getBitmapFromCache(url);
		if (bitmap != null)
		{
			imageView.setImageBitmap(bitmap);
		}
		else
		{
			String imgname = FileUtil.getImgName(url);
			String imgpath = imageView.getContext().getCacheDir() + File.separator + imgname;
			File file = new File(imgpath);
			if(file.exists()){
				// A disk hit is not put into the memory map, so later calls for this url read the
				// file again.
				Bitmap bmp = FileUtil.getBitmap(imageView.getContext(), imgname);
				imageView.setImageBitmap(bmp);
			}
			else{
				// Bound to the calling thread, which must have a Looper, normally the UI thread;
				// what 0 shows the dialog and what 1 delivers the bitmap.
				final Handler handler = new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						if(msg.what == 0){
							loading.show();
						}
						else{
							if(loading != null)
								loading.dismiss();
							final Bitmap downed = (Bitmap) msg.obj;
							if (downed != null)
							{
								imageView.setImageBitmap(downed);
								try {
									FileUtil.saveImage(imageView.getContext(), FileUtil.getImgName(url), downed);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}					
					}
				};
				pool.execute(new Runnable()
				{
					@Override
					public void run()
					{
						// Message 0 is sent only when a dialog exists, since handleMessage shows
						// it without a null check.
						if(loading != null)
							handler.sendEmptyMessage(0);
						final Bitmap downed = downloadBitmap(url);
						Message msg = Message.obtain();
						msg.what = 1;
						msg.obj = downed;
						handler.sendMessage(msg);
					}
				});
			}	
		}
	}
	
	private Bitmap downloadBitmap(String url)
	{
		Bitmap bitmap = null;
		try
		{
			bitmap = ApiClient.getNetBitmap(url);
			cache.put(url, new SoftReference<Bitmap>(bitmap));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bitmap;
	}
	
	private Bitmap getBitmapFromCache(String url)
	{
		Bitmap bitmap = null;
		if (cache.containsKey(url))
		{
			// A reference cleared under memory pressure yields null, which sends the caller on to
			// the disk or network path.
			bitmap = cache.get(url).get();
		}
		return bitmap;
	}
	
}
