/*
 * Shows a grid of five child-space categories, each an image paired with a Const mark, with cells
 * sized so three rows fill the space left under the banner. Tapping a tile maps its mark to a
 * short type code and a title, and opens ChildVideoSel with both as extras. The return button
 * finishes the activity.
 */
package com.bralelix.gztn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.bralelix.gztn.AppContext;
import com.bralelix.gztn.R;
import com.bralelix.gztn.adapter.GridDeskAdapter;
import com.bralelix.gztn.bean.ImageItem;
import com.bralelix.gztn.common.Const;

import java.util.ArrayList;
import java.util.List;

public class ChildSpace extends BaseActivity {
	
	private AppContext appCtx;
	private LinearLayout ll;
	private GridView grid;
	private Button retBtn;
	private GridDeskAdapter modAdapter;
	private List<ImageItem> data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.child_space);
		appCtx = (AppContext)getApplication();
		ll = (LinearLayout)findViewById(R.id.ll);
		retBtn = (Button)findViewById(R.id.ret);
		grid = (GridView)findViewById(R.id.grid);
		
		// The order of these items is the grid order, and the click handler looks items up by
		// position, so list index and grid position must stay aligned.
		data = new ArrayList<ImageItem>();
		data.add(new ImageItem(R.drawable.childitem01, Const.CS_BS));
		data.add(new ImageItem(R.drawable.childitem02, Const.CS_WB));
		data.add(new ImageItem(R.drawable.childitem03, Const.CS_YE));
		data.add(new ImageItem(R.drawable.childitem04, Const.CS_AQ));
		data.add(new ImageItem(R.drawable.childitem05, Const.CS_JB));
		// Measuring the container with unspecified specs yields its natural height here in
		// onCreate, before any layout pass has run.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		ll.measure(w, h);
		int height = ll.getMeasuredHeight();
		int banner_h = getResources().getDimensionPixelSize(R.dimen.banner_height);
		// Each cell's height is a third of the measured height minus the banner; for example, a
		// 1200 px measurement and a 150 px banner give (1200 - 150) / 3 = 350 px per cell.
		modAdapter = new GridDeskAdapter(this, data,
				(height - banner_h) / 3, R.layout.grid_img2);
		grid.setAdapter(modAdapter);
		
		retBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ImageItem item = data.get(position);
				Intent intent = new Intent(ChildSpace.this, ChildVideoSel.class);
				String type = "", title = "";
				switch (item.getMark()) {
				case Const.CS_BS:
					type = "BS"; title = "博士教你做实验"; break;
				case Const.CS_WB:
					type = "WB"; title = "韦博开心豆"; break;
				case Const.CS_YE:
					type = "YE"; title = "幼儿故事"; break;
				case Const.CS_AQ:
					type = "AQ"; title = "安全教育"; break;
				case Const.CS_JB:
					type = "JB"; title = "疾病预防"; break;
				// An unknown mark leaves type and title as empty strings, and those are still sent
				// to ChildVideoSel.
				default:
					break;
				}
				intent.putExtra("type", type);
				intent.putExtra("title", title);
				startActivity(intent);
			}
		});
	}
}
