/*
 * Adapts VideoItem entries into rows of the video_item layout, each with a name, a date and a
 * preview picture. getView reuses a recycled row when one is offered, finding its three child
 * views only once per inflated row through a ViewHolder stored as the view's tag. It then resets
 * the text and hands the preview to a BitmapManager.
 */
package com.bralelix.gztn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralelix.gztn.R;
import com.bralelix.gztn.bean.VideoItem;
import com.bralelix.gztn.common.BitmapManager;

import java.util.List;

public class VideoAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<VideoItem> data; 
	
	public VideoAdapter( Context ctx , List<VideoItem> data ){
		this.mInflater=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		this.data = data;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int pos) {
		return data.get(pos);
	}

	/**
	 * Returns the position, so an id only holds until the list's order or size changes.
	 */
	public long getItemId(int pos) {
		return pos;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null ){
			convertView = mInflater.inflate(R.layout.video_item, null);
			ViewHolder vHolder = new ViewHolder();
			vHolder.videoname = (TextView) convertView.findViewById(R.id.videoname);
			vHolder.videodate = (TextView) convertView.findViewById(R.id.videodate);
			vHolder.videopic = (ImageView)convertView.findViewById(R.id.pre_img);
			convertView.setTag(vHolder);
		}
		ViewHolder vHolder = (ViewHolder) convertView.getTag();
		VideoItem vi = data.get(position);
		
		vHolder.videoname.setText(vi.getName());
		vHolder.videodate.setText(vi.getDate());
		// A new BitmapManager is made on each bind and is given this row's ImageView as the
		// target.
		BitmapManager bm = new BitmapManager();
		bm.loadBitMap(vi.getPreImg(), vHolder.videopic);
		return convertView;
	}
	
	private static class ViewHolder {
		public TextView videoname;
		public TextView videodate;
		public ImageView videopic;
	}
}
