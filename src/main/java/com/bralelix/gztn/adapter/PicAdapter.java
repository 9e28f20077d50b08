package com.bralelix.gztn.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bralelix.gztn.R;
import com.bralelix.gztn.bean.PicItem;
import com.bralelix.gztn.common.BitmapManager;
import com.bralelix.gztn.ui.FooterView;

import java.util.List;

/**
 * Shows the pictures in a list, optionally with a footer view at the last position.
 * The context must be an Activity.
 */

public class PicAdapter extends BaseAdapter {
	private boolean footerViewEnable = false;
	private FooterView footerView;
	private Context ctx;
	private List<PicItem> data;

	public PicAdapter(Context ctx , List<PicItem> data) {
		this.ctx = ctx;
		this.data = data;
	}
	
	public boolean isFooterViewEnable() {
		return footerViewEnable;
	}

	/**
	 * Only the flag changes here; the list is not refreshed.
	 */
	public void setFootreViewEnable(boolean enable) {
		footerViewEnable = enable;
	}

	// get the width of display , use to scale the footerView 's width.
	private int getDisplayWidth(Activity context) {
		int width;
		Display display = context.getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		return width;
	}

	// set the status of footerview
	public void setFooterViewStatus(int status) {
		// Does nothing until the footer has been created by getView.
		if (footerView != null) {
			footerView.setStatus(status);
		}
	}

	public FooterView getFooterView() {
		return footerView;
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
		// logic to add the footerview to the last item , and ignore the
		// convertView
		if (footerViewEnable && position == data.size() - 1) {
			// The footer is created once and then reused. Its width is the display width, so ctx
			// must be an Activity or the cast below fails.
			if (footerView == null) {
				footerView = new FooterView(parent.getContext());

				AbsListView.LayoutParams pl = new AbsListView.LayoutParams(
						getDisplayWidth((Activity) ctx),
						AbsListView.LayoutParams.WRAP_CONTENT);
				footerView.setLayoutParams(pl);
			}
			// The footer's status is reset to 1 every time it is returned.
			setFooterViewStatus(1);
			
			return footerView;
		} else if(convertView == null || convertView == footerView){
			convertView = LayoutInflater.from(ctx).inflate(R.layout.pic_item, parent, false);
			ViewHolder vHolder = new ViewHolder();
			vHolder.img = (ImageView)convertView.findViewById(R.id.img);
			convertView.setTag(vHolder);
		} 
		
		ViewHolder vHolder = (ViewHolder)convertView.getTag();
		PicItem pi = data.get(position);
		// A new BitmapManager is used for each row; the picture path and this row's ImageView go
		// to it.
		BitmapManager bm = new BitmapManager();
		bm.loadBitMap(pi.getPath(), vHolder.img);
		
		 return convertView;
	}
	
	private static class ViewHolder {
		public ImageView img;
	}
}
