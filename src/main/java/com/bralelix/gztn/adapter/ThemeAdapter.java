/*
 * Turns ThemeItem entries into rows from the theme_item layout, each with a name, a date and a
 * picture. The picture is not stored in the item. Instead, getView builds a drawable resource name
 * from the item's icon value, resolves it at run time against this app's package, and decodes it
 * on the calling thread for each bind.
 */
package com.bralelix.gztn.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralelix.gztn.R;
import com.bralelix.gztn.bean.ThemeItem;

import java.util.List;

public class ThemeAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<ThemeItem> data;
	/**
	 * The context is kept for the resource lookup and package name in getView, not only for
	 * inflation.
	 */
	private Context ctx;
	
	public ThemeAdapter(Context ctx , List<ThemeItem> data){
		this.ctx = ctx;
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

	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null ){
			convertView = mInflater.inflate(R.layout.theme_item, null);
			ViewHolder vHolder = new ViewHolder();
			vHolder.themename = (TextView) convertView.findViewById(R.id.themename);
			vHolder.themedate = (TextView) convertView.findViewById(R.id.themedate);
			vHolder.themepic = (ImageView)convertView.findViewById(R.id.themepic);
			convertView.setTag(vHolder);
		}
		ViewHolder vHolder = (ViewHolder) convertView.getTag();
		ThemeItem ti = data.get(position);
		vHolder.themename.setText(ti.getName());
		vHolder.themedate.setText(ti.getDate());
		Resources res = ctx.getResources();
		// The name is "theme" followed by the icon value, so an icon of 3 looks up the drawable
		// named theme3.
		int res_id = res.getIdentifier("theme"+ti.getIcon(), "drawable", ctx.getPackageName()); 
		vHolder.themepic.setImageBitmap(BitmapFactory.decodeResource(res, res_id));
		
		return convertView;
	} 
	
	private static class ViewHolder {
		public TextView themename;
		public TextView themedate;
		public ImageView themepic;
	}
}
