/*
 * Lists the videos of one child-space category in a pull-to-refresh list with paged loading, and
 * offers play, browse-comments and post-comment actions for a tapped video through a bottom popup.
 * Page requests and play-link requests run on background threads and report back through
 * videoLvHandler. On the UI thread, that handler updates the shared videoData list, the list's tag
 * state and the footer. curPage holds the last page asked for: a refresh resets it to 1, reaching
 * the footer increments it, and a failed scroll load decrements it. videoid keeps the tapped
 * item's id for whichever popup button is pressed next.
 */
package com.bralelix.gztn.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelix.gztn.AppContext;
import com.bralelix.gztn.AppException;
import com.bralelix.gztn.R;
import com.bralelix.gztn.adapter.ChildVideoAdapter;
import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.ChildVideoItem;
import com.bralelix.gztn.bean.PlayLink;
import com.bralelix.gztn.common.Const;
import com.bralelix.gztn.widget.LoadingDialog;
import com.bralelix.gztn.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChildVideoSel extends BaseActivity {
	
	private AppContext appCtx;
	private TextView titleTx;
	private Button retBtn;
	private View footer;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private PullToRefreshListView videoLv;
	private List<ChildVideoItem> videoData;
	private ChildVideoAdapter videoAdapter;
	private Handler videoLvHandler;
	private LoadingDialog loading;
	
	/**
	 * Category code taken from the launching intent and sent with every page request.
	 */
	private String type;
	private int curPage;
	private PopupWindow popWin;
	private Button playBtn, browseBtn, postBtn, cancelBtn;
	private String videoid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.child_video_sel);
		appCtx = (AppContext)getApplication();
		titleTx = (TextView)findViewById(R.id.head);
		retBtn = (Button)findViewById(R.id.ret);
		footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		foot_more = (TextView) footer.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) footer.findViewById(R.id.listview_foot_progress);
		videoLv = (PullToRefreshListView)findViewById(R.id.vlist);
		videoData = new ArrayList<ChildVideoItem>();
		videoAdapter = new ChildVideoAdapter(this, videoData);
		// The footer is added before setAdapter, so it sits after the last data item.
		videoLv.addFooterView(footer);
		videoLv.setAdapter(videoAdapter);
		videoLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				videoLv.onScrollStateChanged(view, scrollState);
				// No page is requested from scrolling while the list is empty; the first page
				// comes from onCreate or a refresh.
				if (videoData.isEmpty()) return;
				
				boolean scrollEnd = false;
				// Any exception while locating the footer is treated as not having reached the
				// end.
				try {
					if (view.getPositionForView(footer) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) { }
				
				// tag states: 1 idle, 2 loading more, 3 all loaded, 4 empty
				int lvDataState = (Integer)videoLv.getTag();
				// Only an idle list starts a new page, so scrolling during a load or after the
				// last page does nothing; setting the loading tag first blocks repeated triggers
				// until the result arrives.
				if (scrollEnd && lvDataState == Const.LISTVIEW_DATA_MORE) {
					videoLv.setTag(Const.LISTVIEW_DATA_LOADING);
					foot_more.setText(R.string.load_ing);
					foot_progress.setVisibility(View.VISIBLE);
					curPage++;
					listVideos(curPage, Const.LISTVIEW_ACTION_SCROLL);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				videoLv.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		videoLv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh restarts from page 1, and its result replaces the whole list.
				curPage = 1;
				listVideos(curPage, Const.LISTVIEW_ACTION_REFRESH);
			}
		});
		videoLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 and position videoData.size() + 1 are not data items, and other
				// positions are shifted down by one; with 3 items, positions 1 to 3 map to indexes
				// 0 to 2, and position 4 is the footer.
				if (position != 0 && position != videoData.size() + 1) {
					videoid = videoData.get(position-1).getId();
					popWin.showAtLocation(videoLv, Gravity.BOTTOM, 0, 0);
					popWin.update();
				}
			}
		});
		
		// what >= 0: list page loaded, -1: list error, -2: play link result, -10: show loading, -20: link error
		videoLvHandler = new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				if (msg.what >= -1) {
					if (msg.what >= 0) {
						// For a successful load, msg.what is the page's item count and obj is the
						// page itself.
						List<ChildVideoItem> data = (List<ChildVideoItem>)msg.obj;
						if (msg.arg1 == Const.LISTVIEW_ACTION_REFRESH) {
							videoData.clear();
							videoData.addAll(data);
						} else if (msg.arg1 == Const.LISTVIEW_ACTION_SCROLL) {
							// Scroll pages are merged by id, and any item already in the list is
							// skipped, so an item that moved into the next page is not shown
							// twice.
							for (ChildVideoItem tmp : data) {
								boolean b = false;
								for (ChildVideoItem vi : videoData) {
									if (tmp.getId().equals(vi.getId())) {
										b = true;
										break;
									}
								}
								if (! b) {
									videoData.add(tmp);
								}
							}
						}
						// A page shorter than PAGE_SIZE marks the last page, while a full page
						// leaves the list ready for the next scroll; with a PAGE_SIZE of 10, a
						// 7-item page marks the list full and a 10-item page keeps it loadable.
						if (msg.what < Const.PAGE_SIZE) {
							videoLv.setTag(Const.LISTVIEW_DATA_FULL);
							videoAdapter.notifyDataSetChanged();
							foot_more.setText(R.string.load_full);
						} else if (msg.what == Const.PAGE_SIZE) {
							videoLv.setTag(Const.LISTVIEW_DATA_MORE);
							videoAdapter.notifyDataSetChanged();
							foot_more.setText(R.string.load_more);
						}
					} else if (msg.what == -1) {
						// An error returns to idle, and to the page before the failed one, so a later
						// scroll loads that page again.
						videoLv.setTag(Const.LISTVIEW_DATA_MORE);
						if (msg.arg1 == Const.LISTVIEW_ACTION_SCROLL) curPage--;
						foot_more.setText(R.string.load_error);
						((AppException)msg.obj).makeToast(ChildVideoSel.this);
					}
					
					// When the adapter reports no items, the empty state overrides whatever was
					// set above, including after an error.
					if (videoAdapter.getCount() == 0) {
						videoLv.setTag(Const.LISTVIEW_DATA_EMPTY);
						foot_more.setText(R.string.load_empty);
					}
					
					foot_progress.setVisibility(View.GONE);
					
					// Only refresh results close the pull header, stamped with the current local
					// time, and return the list to its top.
					if (msg.arg1 == Const.LISTVIEW_ACTION_REFRESH) {
						videoLv.onRefreshComplete(getString(R.string.pull_to_refresh_update)
								+ new Date().toLocaleString());
						videoLv.setSelection(0);
					}
					
				} else if (msg.what == -2) {
					loading.hide();
					PlayLink pl = (PlayLink)msg.obj;
					if (pl != null && pl.isSuccess()) {
						Intent intent = new Intent(ChildVideoSel.this, VideoPlayer.class);
						intent.putExtra("video_url", pl.getLink());
						startActivity(intent);
					} else {
						Toast.makeText(ChildVideoSel.this, "获取视频地址失败！", Toast.LENGTH_SHORT).show();
					}
				} else if (msg.what == -10) {
					loading.show();
				} else if (msg.what == -20) {
					loading.hide();
					((AppException)msg.obj).makeToast(ChildVideoSel.this);
				}
			}
		};
		
		retBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Intent intent = getIntent();
		// type must be set before the first listVideos call at the end of onCreate, because the
		// worker thread reads it when building the request.
		type = intent.getStringExtra("type");
		titleTx.setText(intent.getStringExtra("title"));
		
		loading = new LoadingDialog(this);
		loading.setLoadText("获取视频地址中...");
		
		// The popup gets a background drawable together with focusable and outside-touchable
		// settings, so a touch outside it dismisses it.
		popWin = new PopupWindow();
		View win_content = getLayoutInflater().inflate(R.layout.popwin01, null);
		popWin.setContentView(win_content);
		popWin.setBackgroundDrawable(new BitmapDrawable());
		popWin.setFocusable(true);
		popWin.setTouchable(true);
		popWin.setOutsideTouchable(true);
		popWin.setWidth(LayoutParams.MATCH_PARENT);
		popWin.setHeight(LayoutParams.WRAP_CONTENT);
		popWin.setAnimationStyle(R.style.popuStyle);
		playBtn = (Button) win_content.findViewById(R.id.btn1);
		browseBtn = (Button) win_content.findViewById(R.id.btn2);
		postBtn = (Button) win_content.findViewById(R.id.btn3);
		cancelBtn = (Button) win_content.findViewById(R.id.btn4);
		// Each popup button dismisses the popup first; the first three act on the videoid stored
		// by the last item tap.
		playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popWin.dismiss();
				getVideoURL();
			}
		});
		browseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popWin.dismiss();
				Intent intent = new Intent(ChildVideoSel.this, Comment.class);
		        intent.putExtra("id", videoid);
		        intent.putExtra("ctype", Const.VT_UALL);
		        startActivity(intent);
			}
		});
		postBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popWin.dismiss();
				Intent intent = new Intent(ChildVideoSel.this, CommPost.class);
				intent.putExtra("id", videoid);
                intent.putExtra("ctype", Const.VT_UALL);
                startActivity(intent);
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popWin.dismiss();
			}
		});
		
		// The first page is requested only after the handler, type and popup all exist, because
		// the worker thread posts to videoLvHandler.
		curPage = 1;
		listVideos(curPage, Const.LISTVIEW_ACTION_REFRESH);
	}
	
	/**
	 * Fetches one page on a new thread and posts the result, with arg1 carrying the action back so
	 * the handler knows whether to replace the list or append to it.
	 */
	private void listVideos(final int pageIndex, final int action) {
		new Thread() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				try {
					List<ChildVideoItem> data = ApiClient.listChildSpaceVideos(appCtx, pageIndex, type);
					msg.what = data.size();
					msg.obj = data;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action;
				videoLvHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Posts -10 to show the loading dialog before the blocking request, then posts the PlayLink or
	 * the exception; either of those later messages hides the dialog.
	 */
	private void getVideoURL() {
		new Thread() {
			@Override
			public void run() {
				videoLvHandler.sendEmptyMessage(-10);
				Message msg = Message.obtain();
				try {
					PlayLink vurl = ApiClient.getVideoURL(appCtx, videoid, Const.VT_UALL);
					msg.what = -2;
					msg.obj = vurl;
				} catch (AppException e) {
					msg.what = -20;
					msg.obj = e;
				}
				videoLvHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Dismisses the popup and the loading dialog so neither outlives the activity's window.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (popWin != null) popWin.dismiss();
		if (loading != null) loading.dismiss();
	}
	
}
