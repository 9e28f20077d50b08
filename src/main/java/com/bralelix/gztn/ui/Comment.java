/*
 * Shows a paged list of comments for the item named by the intent extras "id" and "ctype", and
 * opens CommPost with the same two extras to add one. getCommList fetches a page on a background
 * thread and posts the result to commLvHandler, which runs on the UI thread. The handler merges
 * the page into commData and stores a load state as the list's tag (more, loading, full or empty).
 * The scroll listener reads that tag to decide whether to fetch the next page. Pull-to-refresh and
 * the first load fetch page 1 and replace the list; scroll loads append to it.
 */
package com.bralelix.gztn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralelix.gztn.AppContext;
import com.bralelix.gztn.AppException;
import com.bralelix.gztn.R;
import com.bralelix.gztn.adapter.CommAdapter;
import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.CommItem;
import com.bralelix.gztn.common.Const;
import com.bralelix.gztn.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Comment extends BaseActivity {
	
	private Button retBtn;
	private Button postBtn;
	
	private PullToRefreshListView commLv;
	private List<CommItem> commData;
	private CommAdapter commAdapter;
	private View footer;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private Handler commLvHandler;
	private AppContext appCtx;
	private String id;
	private String ctype;
	/**
	 * Page number of the last page requested; it starts at 1 and goes back down by one when a
	 * scroll load fails.
	 */
	private int curPage;
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment);
        
        Intent it = this.getIntent();
        id = it.getStringExtra("id");
        ctype = it.getStringExtra("ctype");
        
        appCtx = (AppContext)getApplication();
        retBtn  = (Button) this.findViewById(R.id.ret);
        postBtn = (Button) this.findViewById(R.id.post);
        
        footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
        foot_more = (TextView)footer.findViewById(R.id.listview_foot_more);
        foot_progress = (ProgressBar)footer.findViewById(R.id.listview_foot_progress);
        
        commLv = (PullToRefreshListView)Comment.this.findViewById(R.id.commlist);
        commData = new ArrayList<CommItem>();
        commAdapter = new CommAdapter(this, commData);
        commLv.addFooterView(footer);// 添加底部视图  必须在setAdapter前
		commLv.setAdapter(commAdapter);
		
		retBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Comment.this.finish();
			}
		});
		
		postBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent goIt = new Intent(Comment.this, CommPost.class);
				goIt.putExtra("id", id);
				goIt.putExtra("ctype", ctype);
				Comment.this.startActivity(goIt);
			}
		});
        
        commLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				commLv.onScrollStateChanged(view, scrollState);
				
				// With no rows there is nothing to page past, so the tag is not read and no load
				// starts.
				if(commData.isEmpty()) return;
				
				// 是否滚动到底部
				boolean scrollEnd = false;
				
				try {
					// The footer is the last adapter position, so being the last visible position
					// means the list has reached its end. If the footer is not attached and the
					// call throws, the exception is dropped and the scroll counts as not at the
					// end.
					if(view.getPositionForView(footer) == view.getLastVisiblePosition()){
						scrollEnd = true;
					}
				} catch (Exception e) {
				}
				
				// 1: 可加载更多, 2: 加载中
				int lvDataState = (Integer)commLv.getTag();
				// A load starts only in the MORE state, and the switch to LOADING stops further
				// scroll events from requesting the same page while one is still running.
				if(scrollEnd && lvDataState == Const.LISTVIEW_DATA_MORE){
					commLv.setTag(Const.LISTVIEW_DATA_LOADING);
					foot_more.setText(R.string.load_ing);
					foot_progress.setVisibility(View.VISIBLE);
					
					curPage++;
					getCommList(curPage, Const.LISTVIEW_ACTION_SCROLL);
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				commLv.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}});
		
		commLv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				curPage = 1;
				getCommList(curPage, Const.LISTVIEW_ACTION_REFRESH);
			}
		});
		
		commLvHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// In what, zero or more is the row count of a fetched page and -1 marks an error
				// (see getCommList).
				if(msg.what >= 0){
					List<CommItem> data = (List<CommItem>)msg.obj;
					
					// arg1: 1 刷新, 2 滚动加载
					if(msg.arg1 == Const.LISTVIEW_ACTION_REFRESH){
						commData.clear();
						commData.addAll(data);
					}else if(msg.arg1 == Const.LISTVIEW_ACTION_SCROLL){
						// Rows whose id is already shown are skipped. For example, with ids a, b,
						// c shown and a page of c, d, only d is added. Each new row is compared
						// with every shown row.
						for(CommItem tmp : data){
							boolean b = false;
							for(CommItem vi : commData){
								if(tmp.getId().equals(vi.getId())){
									b = true;
									break;
								}
							}
							if(!b){
								commData.add(tmp);
							}
						}
					}
					
					// A page shorter than PAGE_SIZE must be the last one. A full page means more
					// rows may follow, so scrolling is allowed to load again.
					if(msg.what < Const.PAGE_SIZE){
						// 数据全部加载完毕
						commLv.setTag(Const.LISTVIEW_DATA_FULL);
						commAdapter.notifyDataSetChanged();
						foot_more.setText(R.string.load_full);
					}else if(msg.what == Const.PAGE_SIZE){
						// 数据没有加载完毕
						commLv.setTag(Const.LISTVIEW_DATA_MORE);
						commAdapter.notifyDataSetChanged();
						foot_more.setText(R.string.load_more);
					}
				}else if(msg.what == -1){// 出错
					// The state goes back to MORE so that the next scroll retries. After a failed
					// scroll load of page 3, curPage returns to 2 and the next scroll asks for
					// page 3 again.
					commLv.setTag(Const.LISTVIEW_DATA_MORE);
					if(msg.arg1 == Const.LISTVIEW_ACTION_SCROLL) curPage--;// 失败的页下次重新加载
					foot_more.setText(R.string.load_error);
					((AppException)msg.obj).makeToast(Comment.this);
				}
				
				// This runs after both success and error, so an empty list always ends in the
				// EMPTY state and text.
				if(commAdapter.getCount()==0){
					commLv.setTag(Const.LISTVIEW_DATA_EMPTY);
					foot_more.setText(R.string.load_empty);
				}
				
				foot_progress.setVisibility(View.GONE);
				// Only refresh loads close the pull header and jump back to the top. Scroll loads
				// keep the current position.
				if(msg.arg1 == Const.LISTVIEW_ACTION_REFRESH){
					// 告知列表数据加载完毕
					commLv.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
					commLv.setSelection(0);
				}
				
			}
		};
		
		// The first load goes through the refresh path, so it clears the list and finishes the
		// pull header the same way.
		curPage = 1;
		getCommList(curPage, Const.LISTVIEW_ACTION_REFRESH);

    }  
	
	/**
	 * Must be called after commLvHandler has been assigned, because the worker thread posts to it.
	 * The message carries the row count or -1 in what, the rows or the AppException in obj, and
	 * the action in arg1.
	 */
	private void getCommList(final int pageIndex, final int action) {

		new Thread() {
			public void run() {
				Message msg = Message.obtain();
				try {
					List<CommItem> data = ApiClient.listCommList(appCtx, pageIndex, ctype, id);
					
					msg.what = data.size();
					msg.obj = data;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				
				msg.arg1 = action;
				commLvHandler.sendMessage(msg);
			}
		}.start();
		
	}

}
