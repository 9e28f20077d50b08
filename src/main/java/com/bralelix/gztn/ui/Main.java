/*
 * Shows a home screen of eight module tiles and opens a screen chosen by the tapped tile and the
 * logged-in user's yxbz value. The grid's adapter is built on the first pre-draw pass of the root
 * layout, because tile height is derived from that layout's measured height. Most taps first store
 * the module in the shared AppContext with setCurfunc, which MyClass later reads with getCurfunc
 * to pick its destination. The back key opens a confirm dialog whose positive button exits the app
 * through AppManager.
 */
package com.bralelix.gztn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bralelix.gztn.AppContext;
import com.bralelix.gztn.AppManager;
import com.bralelix.gztn.R;
import com.bralelix.gztn.adapter.GridDeskAdapter;
import com.bralelix.gztn.bean.ImageItem;
import com.bralelix.gztn.bean.User;
import com.bralelix.gztn.common.Const;
import com.bralelix.gztn.widget.CustomDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 感知童年 主模块
 */
public class Main extends BaseActivity {
	private AppContext appCtx;
	private LinearLayout ll;
	private GridView grid;
	private GridDeskAdapter modAdapter;
	/**
	 * Tile order here is grid order: onItemClick indexes this same list by the tapped position, so
	 * items must not be reordered independently of the adapter.
	 */
	private List<ImageItem> data;
	private CustomDialog dlg;
	
	/**
	 * 是否已获取布局实际高度,据此计算grid item高度
	 */
	private boolean hasMeasured = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		appCtx = (AppContext) this.getApplication();
		ll = (LinearLayout) findViewById(R.id.ll); 
		grid = (GridView) findViewById(R.id.grid);
		
		//初始化Grid数据
		data = new ArrayList<ImageItem>();
		data.add(new ImageItem(R.drawable.module00, Const.FUNC_SPGK));
		data.add(new ImageItem(R.drawable.module01, Const.FUNC_SPZL));
		data.add(new ImageItem(R.drawable.module02, Const.FUNC_SPZY));
		data.add(new ImageItem(R.drawable.module03, Const.FUNC_SPLY));
		data.add(new ImageItem(R.drawable.module04, Const.FUNC_ZPQ));
		data.add(new ImageItem(R.drawable.module05, Const.FUNC_QZKJ));
		data.add(new ImageItem(R.drawable.module06, Const.FUNC_KFZX));
		data.add(new ImageItem(R.drawable.module07, Const.FUNC_XTGL));
		
		ViewTreeObserver viewTreeObserver = ll.getViewTreeObserver();      
		// The listener is never removed, so onPreDraw runs before every frame; the hasMeasured
		// flag limits adapter creation to the first pass, and returning true lets each draw go
		// ahead.
		viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {  
	        @Override  
            public boolean onPreDraw() {  
	            if(!hasMeasured){
	            	int h = ll.getMeasuredHeight();
	            	int banner_h = getResources().getDimensionPixelSize(R.dimen.banner_height); 
	            	// Tile height is the space left under the banner split into four rows, with
	            	// integer division dropping the remainder: a measured height of 1003 and a
	            	// banner of 200 give 803/4 = 200 px per tile.
	            	modAdapter = new GridDeskAdapter(Main.this, data, 
	            			(h-banner_h)/4, R.layout.grid_img);
        	    	grid.setAdapter(modAdapter);
	                hasMeasured = true;  
	            }  
	            return true;  
            }  
        });
		
		//Grid item click listener
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
			        long id) {
			    // Rule used by the routed tiles: yxbz at or below User.SCH_MASTER stays inside one
			    // school (students straight to content, others first pick a class in MyClass),
			    // while any higher value goes to School.
			    int yxbz = appCtx.getLoginUser().getYxbz();
				
				ImageItem item = data.get(position);
				switch (item.getMark()) {
				case Const.FUNC_SPGK://视频模式
					appCtx.setCurfunc(Const.FUNC_SPGK);
					if( yxbz <= User.SCH_MASTER ){
						if( yxbz == User.STUDENT ){
							Intent intent = new Intent(Main.this, VideoMode.class);
							startActivity(intent);
						}else{
							Intent intent = new Intent(Main.this, MyClass.class);
							startActivity(intent);		
						}
					} else{ 
						Intent intent = new Intent(Main.this, School.class);
						startActivity(intent);		
					}
					break;
				// Unlike the other video tiles, every user at or below SCH_MASTER goes straight to
				// Theme here with no class pick; MyClass has no case for this module.
				case Const.FUNC_SPZL://视频专栏
					appCtx.setCurfunc(Const.FUNC_SPZL);
					appCtx.setFuncname("视频专栏");
					if( yxbz <= User.SCH_MASTER ){
						Intent intent = new Intent(Main.this, Theme.class);
						startActivity(intent);
					}else{ 
						Intent intent = new Intent(Main.this, School.class);
						startActivity(intent);		
					}
					break;
				case Const.FUNC_SPZY://视频作业
					appCtx.setCurfunc(Const.FUNC_SPZY); 
					appCtx.setFuncname("视频作业");
					if( yxbz <= User.SCH_MASTER ){
						if( yxbz == User.STUDENT ){
							Intent intent = new Intent(Main.this, Theme.class);
							startActivity(intent);
						}else{
							Intent intent = new Intent(Main.this, MyClass.class);
							startActivity(intent);		
						}
					} else{ 
						Intent intent = new Intent(Main.this, School.class);
						startActivity(intent);		
					}
					break;
				case Const.FUNC_SPLY://视频留言
					appCtx.setCurfunc(Const.FUNC_SPLY);
					appCtx.setFuncname("视频留言");
					if( yxbz <= User.SCH_MASTER ){
						if( yxbz == User.STUDENT ){
							Intent intent = new Intent(Main.this, VideoMsg.class);
							startActivity(intent);
						}else{
							Intent intent = new Intent(Main.this, MyClass.class);
							startActivity(intent);		
						}
					}else{
						Intent intent = new Intent(Main.this, School.class);
						startActivity(intent);		
					}
					break;
				case Const.FUNC_ZPQ://图片橱窗
					appCtx.setCurfunc(Const.FUNC_ZPQ);
					if( yxbz <= User.SCH_MASTER ){
						if( yxbz == User.STUDENT ){
							Intent intent = new Intent(Main.this, PicWall.class);
							startActivity(intent);
						}else{
							Intent intent = new Intent(Main.this, MyClass.class);
							startActivity(intent);		
						}
					} else{ 
						Intent intent = new Intent(Main.this, School.class);
						startActivity(intent);		
					}
					break;
				// These two tiles do not call setCurfunc, so AppContext keeps whatever module was
				// stored by an earlier tap.
				case Const.FUNC_QZKJ://儿童空间
					Intent intent_cs = new Intent(Main.this, ChildSpace.class);
					startActivity(intent_cs);
					break;
				case Const.FUNC_KFZX:
					Toast.makeText(Main.this, "改功能暂未开放", Toast.LENGTH_SHORT).show();
					break;
				case Const.FUNC_XTGL://系统
					Intent intent = new Intent(Main.this, SysManager.class);
					startActivity(intent);
					break;
				}
			}
		});
		
		//构造应用退出提示对话框组件
		dlg = new CustomDialog.Builder(this)
			.setTitle("提示")
			.setMessage("确定退出程序?")
			.setPositiveButton("确定", new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dlg.cancel();
					AppManager.getAppManager().AppExit(Main.this);
				}})
			.setNegtiveButton("取消", new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dlg.cancel();			
				}}).create();
	}
	
	/**
	 * 退出程序提示
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean isKeyDown = false;
	    
		// Returning true consumes the back key, so the activity is not finished by default
		// handling; leaving happens only through the dialog's positive button. Other keys get the
		// superclass result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    dlg.show();
		    isKeyDown = true;
		}else{
		    isKeyDown = super.onKeyDown(keyCode, event);
		} 
        return isKeyDown;
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog may still be showing when the activity is destroyed, so it is dismissed here
        // to avoid leaking its window.
        if( dlg != null )
            dlg.dismiss();
    }
}
