/*
 * Supplies image cells for a grid, each inflated from a caller-chosen layout and filled with a
 * drawable resource id taken from an ImageItem. The constructor fixes the layout and row height
 * shared by all cells. getView sizes a cell once, when it is inflated, and on reuse only swaps the
 * image through the cached ImageView.
 */
package com.bralelix.gztn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bralelix.gztn.R;
import com.bralelix.gztn.bean.ImageItem;

import java.util.List;

public class GridDeskAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<ImageItem> data; 
	private int row_height;
	/**
	 * This is the layout resource for each cell. It must contain a LinearLayout with id wraper and
	 * an ImageView with id img, or the lookups and casts in getView fail.
	 */
	private int resid;
	
	public GridDeskAdapter( Context ctx , List<ImageItem> data , int row_height ,int resid){
		this.mInflater=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		this.data = data;
		this.row_height = row_height;
		this.resid = resid;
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
		if(convertView == null ){
			convertView = mInflater.inflate(resid, null);
			LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.wraper);
			// The cell is inflated without a parent, so its size comes from these params: full
			// width and the fixed row_height.
			ll.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, row_height));
			ImageView iv = (ImageView) convertView.findViewById(R.id.img);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.pic = iv;
			convertView.setTag(viewHolder);
		}
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		ImageView iv = viewHolder.pic;
		ImageItem ii = data.get(position);
		iv.setImageResource(ii.getRes_id());
		return convertView;
	}

	private static class ViewHolder {
		public ImageView pic;
	}
}
