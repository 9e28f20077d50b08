/*
 * Full-screen image viewer. onCreate starts a thread that fetches the picture, and the save button
 * starts another that downloads the original. Both post their result to a Handler on the main
 * thread, which swaps in the image or shows a toast.
 */
package com.bralelix.gztn.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.bralelix.gztn.AppException;
import com.bralelix.gztn.R;
import com.bralelix.gztn.api.ApiClient;

/**
 * 查看大图：extra img_url 为图片地址，保存按钮下载原图
 */
public class ImageZoomDialog extends BaseActivity {

	private String imgUrl;
	private ViewSwitcher switcher;
	private ImageView image;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_zoom_dialog);
		imgUrl = getIntent().getStringExtra("img_url");
		switcher = (ViewSwitcher) findViewById(R.id.imagezoomdialog_view_switcher);
		image = (ImageView) findViewById(R.id.imagezoomdialog_image);

		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveOrigin();
			}
		});

		// Codes: 1 the picture in obj, 2 the original saved, -1 an AppException in obj.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Runs on the main thread, since the Handler was created in onCreate without a
				// looper argument, so the views may be touched here.
				switch (msg.what) {
				case 1:
					image.setImageBitmap((Bitmap) msg.obj);
					// Moves the switcher on to its next child once the picture is set.
					switcher.showNext();
					break;
				case 2:
					Toast.makeText(ImageZoomDialog.this, "图片已保存！", Toast.LENGTH_SHORT).show();
					break;
				case -1:
					((AppException) msg.obj).makeToast(ImageZoomDialog.this);
					break;
				}
			}
		};

		new Thread() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				try {
					// what is set to success first, and a thrown AppException overwrites both
					// fields before the single send.
					msg.what = 1;
					msg.obj = ApiClient.getNetBitmap(imgUrl);
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	private void saveOrigin() {
		// Each click starts its own thread, so repeated taps each download the picture.
		new Thread() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				try {
					ApiClient.getOriginPic(ImageZoomDialog.this, imgUrl);
					msg.what = 2;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}
}
