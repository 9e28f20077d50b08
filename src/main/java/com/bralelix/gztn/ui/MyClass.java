/*
 * Lists the classes of the user's school in a pull-to-refresh list whose footer loads the next
 * page when scrolled into view. getClassList fetches a page on a background thread and posts it to
 * clazzLvHandler, with the item count or -1 in what and the action in arg1. The handler merges the
 * page and records a LISTVIEW_DATA state in the list's tag, which the scroll listener reads to
 * decide whether another page may be requested. Tapping a class stores its id in AppContext and
 * opens the screen for the module stored earlier with setCurfunc.
 */
package com.bralelix.gztn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralelix.gztn.AppContext;
import com.bralelix.gztn.AppException;
import com.bralelix.gztn.R;
import com.bralelix.gztn.adapter.ClassAdapter;
import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.ClassItem;
import com.bralelix.gztn.common.Const;
import com.bralelix.gztn.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 我的班级
 */
public class MyClass extends BaseActivity {
	private AppContext appCtx;
	private Button retBtn;
	private View footer;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private ClassAdapter clazzAdapter;
	private List<ClassItem> clazzData;
	private PullToRefreshListView clazzLv; //班级列表组件
	private Handler clazzLvHandler;
	/**
	 * One-based page number: reset to 1 on refresh, raised before each scroll load and lowered
	 * again if that load fails.
	 */
	private int curPage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myclass);
		appCtx = (AppContext) this.getApplication(); 
		retBtn = (Button) findViewById(R.id.ret);
		
		//班级列表
		footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		foot_more = (TextView) footer.findViewById(R.id.listview_foot_more);
		foot_progress =(ProgressBar) footer.findViewById(R.id.listview_foot_progress);
		clazzLv = (PullToRefreshListView) findViewById(R.id.clazz_list); 
		clazzData = new ArrayList<ClassItem>();
		clazzAdapter = new ClassAdapter(this, clazzData);
		clazzLv.addFooterView(footer);
		clazzLv.setAdapter(clazzAdapter);
		clazzLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Scroll events are handed on to the list so its own pull-to-refresh tracking
				// keeps receiving them.
				clazzLv.onScrollStateChanged(view, scrollState);
				
				// With no rows yet there is nothing to page past; the first page comes from the
				// refresh started in onCreate.
				if( clazzData.isEmpty() ){
					return;
				}
				
				boolean scrollEnd = false;
				try {
					// The footer is on screen when its adapter position equals the last visible
					// one; getPositionForView can fail for a detached footer, which is treated as
					// not at the end.
					if( view.getPositionForView(footer) == view.getLastVisiblePosition() ){
						scrollEnd = true;
					}
				} catch (Exception e) {
					scrollEnd = false;
				}
				
				//列表状态: 1可加载更多 2加载中 3已全部加载 4无数据
				int lvDataState = (Integer) clazzLv.getTag();
				// The tag is switched to loading before the request starts, so further
				// scroll-state changes during the fetch do not request the same page twice.
				if( scrollEnd && lvDataState == Const.LISTVIEW_DATA_MORE ){
					clazzLv.setTag(Const.LISTVIEW_DATA_LOADING);
					foot_more.setText(R.string.load_ing);
					foot_progress.setVisibility(View.VISIBLE);
						
					curPage++;
					getClassList(curPage, Const.LISTVIEW_ACTION_SCROLL);
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				clazzLv.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		
		clazzLv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				 curPage = 1;
				 getClassList(curPage, Const.LISTVIEW_ACTION_REFRESH);
			}
		});
		
		//班级列表-->班级
		clazzLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The list shows one header row at position 0 and the footer after the data, so
				// rows map to clazzData by position-1: position 3 selects clazzData.get(2).
				if(position == 0 || position == clazzData.size()+1 )//头尾，无点击
					return;	

				ClassItem item = clazzData.get(position-1);
				appCtx.setClass_id( item.getId() );

				// Only these four modules have a destination; for any other stored module the tap
				// just records the class id.
				switch ( appCtx.getCurfunc() ) {
				case Const.FUNC_SPGK:
					Intent intent_0 = new Intent(MyClass.this, VideoMode.class);
					startActivity(intent_0);
					break;
				case Const.FUNC_SPZY:
					Intent intent_2 = new Intent(MyClass.this, Theme.class);
					startActivity(intent_2);
					break;
				case Const.FUNC_SPLY:
					Intent intent_3 = new Intent(MyClass.this, VideoMsg.class);
					startActivity(intent_3);
					break;
				case Const.FUNC_ZPQ:
					Intent intent_4 = new Intent(MyClass.this, PicWall.class);
					startActivity(intent_4);
					break;
				}
			}
		});

		retBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();			
			}
		});
		
		// The handler is created in onCreate on the main thread, so handleMessage runs there; it
		// must exist before the getClassList call below, whose thread sends to it.
		clazzLvHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what >=0){
					List<ClassItem> data = (List<ClassItem>) msg.obj;
					//刷新数据
					if( msg.arg1 == Const.LISTVIEW_ACTION_REFRESH ){
						clazzData.clear();
						clazzData.addAll(data);
					}
					//加载更多数据
					else if( msg.arg1 == Const.LISTVIEW_ACTION_SCROLL ){
						//加载后去重
						for(ClassItem tmp : data ){ 
							// Each loaded item is compared by id with every existing row and added
							// only if none matches, so overlapping pages do not show a class
							// twice.
							boolean b = false;
							for(ClassItem vi : clazzData ){
								if( tmp.getId().equals(vi.getId()) ){
									b = true;
									break;
								}
							}
							if( b == false ){
								clazzData.add(tmp);
							}
						}
					}
					
					// A short page means no more data: with a page size of 10, a page of 7 marks
					// the list full, while exactly 10 leaves it loadable.
					if(msg.what < Const.PAGE_SIZE){
						clazzLv.setTag(Const.LISTVIEW_DATA_FULL);
						clazzAdapter.notifyDataSetChanged();
						foot_more.setText(R.string.load_full);
					}else if(msg.what == Const.PAGE_SIZE){
						clazzLv.setTag(Const.LISTVIEW_DATA_MORE);
						clazzAdapter.notifyDataSetChanged();
						foot_more.setText(R.string.load_more);
					}	
					
				}else if(msg.what == -1){
					// After an error the tag returns to loadable so a later scroll retries; a
					// failed scroll load also undoes its page increment, so the same page is
					// requested again.
					clazzLv.setTag(Const.LISTVIEW_DATA_MORE);
					if(msg.arg1 == Const.LISTVIEW_ACTION_SCROLL) curPage--;// 失败的页下次重新加载
					foot_more.setText(R.string.load_error);
					((AppException)msg.obj).makeToast(MyClass.this);
				}
				
				// Runs after success and error alike, so an empty adapter always ends in the empty
				// state, overriding the tag set above.
				if(clazzAdapter.getCount()==0){
					clazzLv.setTag(Const.LISTVIEW_DATA_EMPTY);
					foot_more.setText(R.string.load_empty);
				}
				
				foot_progress.setVisibility(View.GONE);
				// Only a refresh closes the pull header with the update time and jumps back to the
				// first row.
				if(msg.arg1 == Const.LISTVIEW_ACTION_REFRESH){
					clazzLv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
					clazzLv.setSelection(0);
				}
			}
		};
		
		//加载班级列表
		curPage = 1;
		getClassList(curPage, Const.LISTVIEW_ACTION_REFRESH);
	}
	
	/**
	 * 获取班级列表
	 * @param pageIndex
	 * @param action 1刷新 2加载更多
	 */
	private void getClassList(final int pageIndex, final int action){
		// Each call starts its own thread; the result or the AppException travels in one Message
		// tagged with the action, so the handler knows whether to replace or append.
		new Thread(){
			public void run() {
				Message msg = Message.obtain();
				try {
					List<ClassItem> list = ApiClient.listClassesOfSchool(appCtx, pageIndex);
					msg.what = list.size();
					msg.obj = list;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action;
				clazzLvHandler.sendMessage(msg);
			}
		}.start();
	}
}
