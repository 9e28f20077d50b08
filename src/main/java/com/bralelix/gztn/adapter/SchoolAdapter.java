/*
 * Feeds SchoolItem names to a list view with the same tag-cached TextView pattern as ClassAdapter.
 */
package com.bralelix.gztn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralelix.gztn.R;
import com.bralelix.gztn.bean.SchoolItem;

import java.util.List;

/**
 * Adapter for school rows from the school_item layout, showing the school name.
 */
public class SchoolAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<SchoolItem> data;
	
	public SchoolAdapter(Context ctx , List<SchoolItem> data){
		this.mInflater=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		// The list is held by reference and getCount reads its size on each call, so edits appear
		// after notifyDataSetChanged.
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
		if(convertView == null ){
			convertView = mInflater.inflate(R.layout.school_item, null);
			// Storing the TextView as the tag once per inflate lets reused rows skip findViewById.
			// The cast in getView assumes that only this adapter supplies convertView.
			convertView.setTag(convertView.findViewById(R.id.text));
		}
		TextView text = (TextView) convertView.getTag();
		text.setText(data.get(position).getName());
		return convertView;
	}
}
