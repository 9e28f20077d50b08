/*
 * Binds a list of ChildVideoItem entries to rows built from the wide video layout, showing each
 * item's name, date and preview image. A row is inflated only when no recycled view is offered.
 * Its child views are cached in a ViewHolder stored as the view's tag, and every bind hands the
 * preview value and the target ImageView to a new BitmapManager.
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
import com.bralelix.gztn.bean.ChildVideoItem;
import com.bralelix.gztn.common.BitmapManager;

import java.util.List;

public class ChildVideoAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * This is the caller's list held by reference, not a copy, so getCount and getView see
	 * whatever it holds at the time they are called.
	 */
	private List<ChildVideoItem> data; 
	
	public ChildVideoAdapter( Context ctx , List<ChildVideoItem> data ){
		this.mInflater=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		this.data = data;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int pos) {
		return data.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null ){
			convertView = mInflater.inflate(R.layout.video_item_wide, null);
			ViewHolder vHolder = new ViewHolder();
			vHolder.videoname = (TextView) convertView.findViewById(R.id.videoname);
			vHolder.videodate = (TextView) convertView.findViewById(R.id.videodate);
			vHolder.videopic = (ImageView)convertView.findViewById(R.id.pre_img);
			convertView.setTag(vHolder);
		}
		// Both paths reach here with a tagged view, because a fresh row was tagged just above and
		// a recycled row was tagged when it was first built.
		ViewHolder vHolder = (ViewHolder) convertView.getTag();
		ChildVideoItem vi = data.get(position);
		
		vHolder.videoname.setText(vi.getName());
		vHolder.videodate.setText(vi.getDate());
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
