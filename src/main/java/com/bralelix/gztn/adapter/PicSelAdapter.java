/*
 * Shows local picture files as thumbnails, decoding the file again on every getView call. A first
 * decode reads only the image size. From that size a sample factor is chosen, so the second, full
 * decode yields a bitmap close to 320 by 240.
 */
package com.bralelix.gztn.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bralelix.gztn.R;
import com.bralelix.gztn.bean.LocalPic;

import java.util.List;

public class PicSelAdapter extends BaseAdapter {
	private static final int H = 240;
	private static final int W = 320;

	private List<LocalPic> data;
	private LayoutInflater mInflater;

	public PicSelAdapter(Context ctx, List<LocalPic> data) {
		this.data = data;
		this.mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.local_pic, null);
			ViewHolder holder = new ViewHolder();
			holder.pic = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(holder);
		}
		LocalPic pi = data.get(position);

		ViewHolder holder = (ViewHolder) convertView.getTag();
		String path = pi.getPath();
		//load local pic
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this decode only fills outWidth and outHeight and returns
		// no bitmap; bm is replaced below.
		Bitmap bm = BitmapFactory.decodeFile(path, opts);
		
		int scaleW = Math.round(opts.outWidth / (float) W);
		int scaleH = Math.round(opts.outHeight / (float) H);
		// The larger ratio wins, so neither side ends far above its target. For example, a
		// 1280x720 file gives scaleW 4 and scaleH 3, so inSampleSize is 4 and the decode comes out
		// near 320x180.
		opts.inSampleSize = scaleW > scaleH ? scaleW : scaleH;
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;// default is
														// ARGB_8888 , cost
														// 4*bytes
		bm = BitmapFactory.decodeFile(path, opts);

		// The bitmap is decoded on the calling thread before it is shown.
		holder.pic.setImageBitmap(bm);
		
		
		return convertView;
	}

	public List<LocalPic> getData() {
		return data;
	}

	public void setData(List<LocalPic> data) {
		this.data = data;
	}

	private static class ViewHolder {
		public ImageView pic;
	}
}
