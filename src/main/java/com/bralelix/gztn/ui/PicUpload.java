/*
 * Shows every picture selected earlier, taken from the application object, as a row with a
 * thumbnail, its formatted size and a progress bar, then uploads the pictures one after another on
 * a worker thread. The worker and the UI thread meet only through mHandler, which also goes to the
 * upload call. The handler finds the row from arg1 for results and from arg2 for progress. The
 * field pos is the shared cursor: it names the picture being uploaded and moves on only after that
 * picture's result is posted.
 */
package com.bralelix.gztn.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralelix.gztn.AppContext;
import com.bralelix.gztn.AppException;
import com.bralelix.gztn.R;
import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.LocalPic;
import com.bralelix.gztn.bean.ProgressViewHolder;
import com.bralelix.gztn.common.FileUtil;
import com.bralelix.gztn.transfer.MyProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 照片上传界面的显示
 * 
 */
public class PicUpload extends BaseActivity {

	// 应用继承的类
	private AppContext appCtx;

	// 标题栏返回按钮
	private Button retBtn;

	// 已选照片
	private List<LocalPic> data;

	// 每张照片对应的进度视图
	private List<ProgressViewHolder> vhList;

	// 垂直布局管理
	private LinearLayout ll;

	// 当前上传照片的序号
	private int pos = 0;

	// 处理消息队列
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_upload);
		// 获取应用继承的类
		appCtx = (AppContext) getApplication();
		// 获取按钮
		retBtn = (Button) findViewById(R.id.ret);
		// 获取相关的组件
		ll = (LinearLayout) findViewById(R.id.wraper);
		// 初始数据
		data = new ArrayList<LocalPic>();
		// 取已选照片赋值给data
		data.addAll(appCtx.getSelPics());
		// 获取布局加载器
		final LayoutInflater mInflater = getLayoutInflater();
		// 创建viewHolder
		vhList = new ArrayList<ProgressViewHolder>();
		// One row is built per picture in the order of data, so a picture's index in data is also
		// its holder's index in vhList; the handler relies on this to find the row.
		for (LocalPic tmp : data) {
			final View view = mInflater.inflate(R.layout.pic_progress, null);
			final ProgressViewHolder vHolder = new ProgressViewHolder();
			vHolder.img = (ImageView) view.findViewById(R.id.img);
			vHolder.fsize = (TextView) view.findViewById(R.id.fsize);
			vHolder.pbar = (ProgressBar) view.findViewById(R.id.progress);
			vhList.add(vHolder);
			// 绑定信息
			final String path = tmp.getPath();
			// This first decode, with inJustDecodeBounds, only reads the image size into
			// outWidth/outHeight without allocating pixels, so the sample size can be chosen
			// before the real decode.
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			// 计算缩放比例
			final int scaleW = Math.round((float) opts.outWidth / 240);
			final int scaleH = Math.round((float) opts.outHeight / 180);
			// The larger ratio wins so the thumbnail fits inside 240x180: 3264x2448 gives
			// round(13.6)=14 both ways, so inSampleSize is 14, while 200x150 gives 1 and decodes
			// at full size; BitmapFactory treats values below 1 as 1.
			opts.inSampleSize = (scaleW > scaleH) ? scaleW : scaleH;
			opts.inJustDecodeBounds = false;
			// RGB_565 uses two bytes per pixel instead of four and drops alpha, which halves each
			// thumbnail's memory.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			// 读取缩略图
			final Bitmap bm = BitmapFactory.decodeFile(path, opts);
			// 设定缩略图
			vHolder.img.setImageBitmap(bm);
			vHolder.fsize.setText(FileUtil.getFormatSize(tmp.getSize()));
			ll.addView(view);
		}
		// 设置按钮监听
		retBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// -1 is the single error message the worker posts when an upload throws; the loop
				// ends there, so later pictures keep their size text and are never sent.
				if (msg.what == -1) {
					((AppException) msg.obj).makeToast(PicUpload.this);
				} else if (msg.what == 1) {
					final ProgressViewHolder vh = vhList.get(msg.arg1);
					if ((Boolean) msg.obj) {
						vh.fsize.setText("上传成功！");
						vh.fsize.setTextColor(getResources()
								.getColor(R.color.green));
					} else {
						vh.fsize.setText("上传失败！");
						vh.fsize.setTextColor(getResources().getColor(
								R.color.red));
					}
				} else if (msg.what == MyProgressListener.UPDATE_PROGRESS) {
					// For progress messages the row index is in arg2 and the progress value in
					// arg1, the reverse of the result messages.
					final ProgressViewHolder vh = vhList.get(msg.arg2);
					vh.pbar.setProgress(msg.arg1);
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				try {
					// An empty selection posts no messages at all.
					while (pos < data.size()) {
						boolean ret = uploadPic();
						// 每张照片的结果使用单独的消息发送
						final Message msg = Message.obtain();
						msg.what = 1;
						msg.obj = ret;
						// arg1 is set before pos++ so the result is tied to the picture just
						// uploaded.
						msg.arg1 = pos;
						mHandler.sendMessage(msg);
						pos++;
					}
				} catch (AppException e) {
					final Message msg = Message.obtain();
					msg.what = -1;
					msg.obj = e;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Uploads the picture at the current pos, with the target value PicWall stored through
	 * setPic_upload, and hands over the handler and pos; the returned flag becomes the row's
	 * success or failure text.
	 */
	private boolean uploadPic() throws AppException {
		return ApiClient.uploadPicWallImg(appCtx, mHandler, new File(data.get(
				pos).getPath()), appCtx.getPic_upload(), pos);
	}
}
