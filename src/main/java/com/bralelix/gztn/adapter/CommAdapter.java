/*
 * Adapts a list of CommItem entries into rows from the comm_item layout, each showing an author, a
 * body and a date. getView inflates a row only when no recycled view is offered and caches its
 * three TextViews in a tagged ViewHolder. It then refills them from the item at that position.
 */
package com.bralelix.gztn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralelix.gztn.R;
import com.bralelix.gztn.bean.CommItem;

import java.util.List;

public class CommAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<CommItem> data;
	
	public CommAdapter(Context ctx , List<CommItem> data){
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
		// Ids are just positions, so an item's id changes whenever items are inserted or removed
		// ahead of it.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null ){
			convertView = mInflater.inflate(R.layout.comm_item, null);
			ViewHolder vHolder = new ViewHolder();
			vHolder.cauthor = (TextView) convertView.findViewById(R.id.cauthor);
			vHolder.cbody = (TextView) convertView.findViewById(R.id.cbody);
			vHolder.cdate = (TextView) convertView.findViewById(R.id.cdate);
			
			convertView.setTag(vHolder);
		}
		// Every row this adapter builds carries this holder tag, so the cast holds for recycled
		// rows too.
		ViewHolder vHolder = (ViewHolder) convertView.getTag();
		CommItem ci = data.get(position);
		vHolder.cauthor.setText(ci.getAuthor());
		vHolder.cbody.setText(ci.getContent());
		vHolder.cdate.setText(ci.getDate());
		
		return convertView;
	}
	
	private static class ViewHolder {
		public TextView cauthor;
		public TextView cbody;
		public TextView cdate;
	}
}
