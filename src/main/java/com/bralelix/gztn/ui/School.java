/*
 * Pages the user's schools from ApiClient.listSchoolOfUser into a pull-to-refresh list. A pull,
 * and the first load, fetch page 1 and replace the data. Scrolling the footer into view fetches
 * curPage+1 and appends the items whose ids are not already listed. schLv's tag holds the load
 * state: the scroll listener reads it, and schLvHandler rewrites it from each worker message,
 * where what is the item count or -1 and arg1 is the action. A tap stores the school id in
 * AppContext and opens Theme or MyClass.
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
import com.bralelix.gztn.adapter.SchoolAdapter;
import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.SchoolItem;
import com.bralelix.gztn.common.Const;
import com.bralelix.gztn.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class School extends BaseActivity {
	
	private AppContext appCtx;
	
	private PullToRefreshListView schLv;
	private SchoolAdapter schAdapter;
	private List<SchoolItem> schData; 
	private Handler schLvHandler;
	
	private View footer;//底部栏  
	private TextView foot_more;  
	private ProgressBar foot_progress;
	
	private int curPage;
	
	private Button retBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school);
		appCtx = (AppContext) getApplication();
		
		retBtn = (Button) findViewById(R.id.ret);
		
		footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		foot_more = (TextView) footer.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) footer .findViewById(R.id.listview_foot_progress);
		
		schLv = (PullToRefreshListView)findViewById(R.id.sch_list);
		
		schData = new ArrayList<SchoolItem>();
		schAdapter = new SchoolAdapter(this, schData);
		
		// The footer is added before setAdapter; on older Android versions addFooterView throws
		// once an adapter is set.
		schLv.addFooterView(footer);
		schLv.setAdapter(schAdapter);
		
		// 列表状态标记: 1 可加载更多, 2 加载中, 3 已全部加载, 4 无数据
		schLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The scroll state is passed on to schLv's own handling before the paging check
				// runs.
				schLv.onScrollStateChanged(view, scrollState);
				// With no data loaded, the footer shows the empty or error text and scrolling
				// never starts a page load.
				if (schData.isEmpty()) {
					return;
				}
				
				boolean scrollEnd = false;
				// The footer counts as reached only when it is the last visible row; any exception
				// from the position lookup is treated as not at the end.
				try {
					if (view.getPositionForView(footer) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				
				int lvDataState = (Integer) schLv.getTag();
				// Only the "more" state starts a load, and the state is switched to loading at
				// once, so further scroll events are ignored until the handler answers.
				if (scrollEnd && lvDataState == Const.LISTVIEW_DATA_MORE) {
					schLv.setTag(Const.LISTVIEW_DATA_LOADING);
					foot_more.setText(R.string.load_ing);
					foot_progress.setVisibility(View.VISIBLE);
					// curPage moves ahead before the request, and the handler steps it back if
					// that page fails.
					curPage = curPage + 1;
					// 2: 追加下一页
					getSchoolList(curPage, Const.LISTVIEW_ACTION_SCROLL);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				schLv.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});

		schLv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh () {
				curPage = 1;
				// 1: 重新加载
				getSchoolList(curPage, Const.LISTVIEW_ACTION_REFRESH);
			}
		});

		schLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list shows one row before the data and the footer after it. With 3 items,
				// rows 1 to 3 map to schData 0 to 2, and rows 0 and 4 are ignored.
				if (position == 0 || position == schData.size()+1) {
					return;
				}
				
				SchoolItem item = schData.get(position - 1);
				appCtx.setSch_id(item.getId());
				// When the current function is Const.FUNC_SPZL, a tap opens Theme; any other
				// function opens MyClass.
				if (appCtx.getCurfunc() == Const.FUNC_SPZL) {
					Intent intent = new Intent(School.this, Theme.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(School.this, MyClass.class);
					startActivity(intent);
				}
			}
		});
		
		retBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		schLvHandler = new Handler() {
			public void handleMessage(Message msg) {
				// A non-negative what is the page's item count, so an empty page (0) still takes
				// this branch.
				if (msg.what >= 0) {
					List<SchoolItem> data = (List<SchoolItem>) msg.obj;
					if (msg.arg1 == Const.LISTVIEW_ACTION_REFRESH) {
						schData.clear();//先清除原有数据  
						schData.addAll(data);
					} else if (msg.arg1 == Const.LISTVIEW_ACTION_SCROLL) {
						// Appended items are matched against every loaded item by getId().equals.
						// For example, loaded ids {a, b} and a page {b, c} leave {a, b, c}.
						for (SchoolItem tmp : data) {
							boolean b = false;
							for (SchoolItem vi : schData) {
								if (tmp.getId().equals(vi.getId())) {
									b = true;
									break;
								}
							}
							if (! b)
								schData.add(tmp);			
						}
					}
					
					//判断等于PAGE_SIZE的目的是防止出现在只有一页或者刚好最后一页满页时底部栏提示"加载完成"的问题  
					if (msg.what < Const.PAGE_SIZE) {  
						// A short page marks the list as fully loaded. For example, PAGE_SIZE-1
						// items sets state 3, while exactly PAGE_SIZE items keeps state 1.
						schLv.setTag(Const.LISTVIEW_DATA_FULL);
						schAdapter.notifyDataSetChanged();
						foot_more.setText(R.string.load_full);
					} else if (msg.what == Const.PAGE_SIZE) {
						schLv.setTag(Const.LISTVIEW_DATA_MORE);
						schAdapter.notifyDataSetChanged();
						foot_more.setText(R.string.load_more);
					}
				} else if (msg.what == -1) {
					// 有异常--显示加载出错 & 弹出错误消息
					schLv.setTag(Const.LISTVIEW_DATA_MORE);
					// State returns to 1 and the page counter to the page before the failed one, so
					// the next scroll to the footer tries that page again.
					if (msg.arg1 == Const.LISTVIEW_ACTION_SCROLL) curPage--;
					foot_more.setText(R.string.load_error);
					((AppException)msg.obj).makeToast(School.this);	
				}
				// An empty adapter overrides whatever state the branches above set, including
				// after an error, so the footer shows the empty text.
				if (schAdapter.getCount() == 0) {
					//无数据
					schLv.setTag(Const.LISTVIEW_DATA_EMPTY);
					foot_more.setText(R.string.load_empty);
				}
				
				// The progress bar is hidden after every message, whether it succeeded or failed.
				foot_progress.setVisibility(ProgressBar.GONE); //隐藏进度条  
				// Only a refresh ends the pull header, stamps the update time and jumps back to
				// the top; an appended page keeps the scroll position.
				if (msg.arg1 == Const.LISTVIEW_ACTION_REFRESH) {
					schLv.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
					schLv.setSelection(0);
				}
			}
		};
		
		curPage = 1;
		getSchoolList(curPage, Const.LISTVIEW_ACTION_REFRESH);
	}
	
	private void getSchoolList(final int pageIndex, final int action) {
		new Thread() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				try {
					List<SchoolItem> data = ApiClient.listSchoolOfUser(appCtx, pageIndex);
					// The count goes in what, so -1 can only mean an AppException.
					msg.what = data.size();
					msg.obj = data;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				// arg1 is set on both paths, because the handler needs the action to merge data,
				// roll back curPage and finish a refresh.
				msg.arg1 = action;
				schLvHandler.sendMessage(msg);
			}
		}.start();
	}

}
