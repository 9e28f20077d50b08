/*
 * Embeds one of two sub-activities in a container and switches between them with two image
 * buttons, each showing its selected or unselected drawable. Both buttons embed ThemeVideoSel,
 * told apart only by the themeid extra and by separate ids in the local activity manager, so each
 * keeps its own instance. The field checked stops a repeat tap on the selected button from
 * rebuilding the content. A simulated click at the end of onCreate selects the first button.
 */
package com.bralelix.gztn.ui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bralelix.gztn.R;

/*
 * 视频模式－视频信息下的留言、视频会
 * 代码方式将内容进行动态切换
 */

public class VideoMsg extends ActivityGroup {
	// 采用代码的方式将整个activity的界面放入该容器
	private LinearLayout container; 
	// 返回键
	private ImageView retBtn; 
	// 留言
	private ImageView btn1;
	// 视频会
	private ImageView btn2; 
	// 当前button选择状态
	private ImageView checked; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置该activity下的自定义内容界面
		setContentView(R.layout.video_msg); 
		
		container = (LinearLayout) findViewById(R.id.container);
		retBtn = (ImageView) findViewById(R.id.ret);
		btn1 = (ImageView) findViewById(R.id.btn1);
		btn2 = (ImageView) findViewById(R.id.btn2);
		
		// 为各个button设置信息提示对象
		CheckInfo cinfo1 = new CheckInfo(R.drawable.message_btn_sel, R.drawable.message_btn);
		btn1.setTag(cinfo1);
		CheckInfo cinfo2 = new CheckInfo(R.drawable.meeting_btn_sel, R.drawable.meeting_btn);
		btn2.setTag(cinfo2);

		// 返回键设置监听器
		retBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// 留言button设置监听器
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 判断当前点击是否已经处于选中状态
				if (checked != btn1) {
					// Clearing first keeps a single embedded screen in the container and frees a
					// reused decor view so it can be added again.
					container.removeAllViews(); 						// 移除容器内所有的view
					Intent intent = new Intent(VideoMsg.this, ThemeVideoSel.class);
					// Only this extra and the manager id differ from btn2's branch; the same class
					// serves both tabs.
					intent.putExtra("themeid", "LM"); 					// 传递主题ID
					// 设置activity启动模式为"single top mode！"
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// 启动另一个activity并在容器中显示
					Window subActivity = getLocalActivityManager().startActivity("message", intent);
					container.addView(subActivity.getDecorView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); // 容器添加新的视图
					
					// 改变当前button的显示图片
					CheckInfo tag = (CheckInfo) btn1.getTag();
					btn1.setImageBitmap(BitmapFactory.decodeResource(getResources(), tag.getCheck_res()));
					// 改变之前button的显示图片
					if (checked != null) { // 如果此前有选中项
						CheckInfo ctag = (CheckInfo) checked.getTag();
						checked.setImageBitmap(BitmapFactory.decodeResource(getResources(), ctag.getUncheck_res()));
					}
					checked = btn1; // 记录当前选中项
				}
			}
		});
		// 视频会button设置监听器
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 判断当前点击是否已经处于选中状态
				if (checked != btn2) {
					container.removeAllViews(); 						// 移除容器内所有的view
					Intent intent = new Intent(VideoMsg.this, ThemeVideoSel.class);
					intent.putExtra("themeid", "PM"); 					// 传递主题ID
					// 设置activity启动模式为"single top mode！"
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// 启动另一个activity并在容器中显示
					Window subActivity = getLocalActivityManager().startActivity("meeting", intent);
					container.addView(subActivity.getDecorView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); // 容器添加新的视图
					
					// 改变当前button的显示图片
					CheckInfo tag = (CheckInfo) btn2.getTag();
					btn2.setImageBitmap(BitmapFactory.decodeResource(getResources(), tag.getCheck_res()));
					// 改变之前button的显示图片
					if (checked != null) { // 如果此前有选中项
						CheckInfo ctag = (CheckInfo) checked.getTag();
						checked.setImageBitmap(BitmapFactory.decodeResource(getResources(), ctag.getUncheck_res()));						
					}
					checked = btn2; // 记录当前选中项
				}
			}
		});
		// 模拟一次点击，设置默认选中button
		btn1.performClick();
	}
	
	/**
	 * 按钮图片信息提示类：
	 * 1、选中时的图片id；
	 * 2、未选中时的图片id；
	 */
	private static class CheckInfo {
		// 选中时的图片id
		private int check_res;
		// 未选中时的图片id
		private int uncheck_res;

		/**
		 * Holds the two drawable ids read back when the button carrying this tag is selected or
		 * deselected.
		 */
		public CheckInfo(int check_res, int uncheck_res) {
			this.check_res = check_res;
			this.uncheck_res = uncheck_res;
		}

		public int getCheck_res() {
			return check_res;
		}

		public int getUncheck_res() {
			return uncheck_res;
		}
	}
}
