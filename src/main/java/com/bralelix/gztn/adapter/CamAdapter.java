/*
 * Feeds a list of MyCamera to a list view. rt_video_item is inflated once per row, and only the
 * location text is refilled when a row is reused.
 */
package com.bralelix.gztn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralelix.gztn.R;
import com.bralelix.gztn.bean.MyCamera;

import java.util.List;

/**
 * Adapter for camera rows from rt_video_item, showing where each camera is; the row's pre_img
 * keeps the camera picture of the layout.
 */
public class CamAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<MyCamera> data;
	
	public CamAdapter(Context ctx , List<MyCamera> data){
		this.mInflater=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		// The list is kept as given, not copied, so changes to it show once the owner calls
		// notifyDataSetChanged.
		this.data = data;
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
		// Rows are recycled and only cam_loc is rewritten, so every other view in the row keeps
		// what the layout inflated.
		if(convertView == null ){
			convertView = mInflater.inflate(R.layout.rt_video_item, null);
		}
		TextView loc = (TextView) convertView.findViewById(R.id.cam_loc);
		loc.setText(data.get(position).getLocation());
		return convertView;
	}
}
