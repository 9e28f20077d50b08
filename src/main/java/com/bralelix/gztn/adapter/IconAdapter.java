/*
 * Feeds IconItem entries to a spinner. Each row shows the item's drawable and label, and getItem
 * hands back the IconItem so its id can be read.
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
import com.bralelix.gztn.bean.IconItem;

import java.util.List;

/**
 * Spinner adapter for theme icons from icon_item, showing each icon and its label.
 */
public class IconAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<IconItem> data;
	
	public IconAdapter(Context ctx , List<IconItem> data){
		this.mInflater=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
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

	/**
	 * BaseAdapter's getDropDownView returns getView, so the open list uses this same row. Both
	 * views are looked up on every call, because no holder is kept in the tag.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null ){
			convertView = mInflater.inflate(R.layout.icon_item, null);
		}
		IconItem item = data.get(position);
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.getRes());
		((TextView) convertView.findViewById(R.id.text)).setText(item.getName());
		return convertView;
	}
}
