/*
 * Shows a paged video list with pull-to-refresh and scroll-to-bottom loading, and offers play,
 * comment and post actions for a tapped video. Worker threads fetch pages or play links through
 * ApiClient and post Messages to videoLvHandler, which updates videoData, the footer and the
 * list's tag on the main thread. The tag on videoLv holds the load state (more, loading, full or
 * empty) and decides whether reaching the bottom requests the next page. curPage and totalPage are
 * shared by the scroll listener, the handler and the skip-page dialog.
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
import com.bralelix.gztn.adapter.VideoAdapter;
import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.PlayLink;
import com.bralelix.gztn.bean.VideoItem;
import com.bralelix.gztn.common.Const;
import com.bralelix.gztn.common.StringUtil;
import com.bralelix.gztn.widget.CustomDialog;
import com.bralelix.gztn.widget.LoadingDialog;
import com.bralelix.gztn.widget.PullToRefreshListView;

import greendroid.widget.MyQuickAction;
import greendroid.widget.QuickActionGrid;
import greendroid.widget.QuickActionWidget;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 视频墙
 * 
 */
public class VideoSel extends BaseActivity {

	private AppContext appCtx;
	private PullToRefreshListView videoLv;
	private VideoAdapter videoAdapter;
	private List<VideoItem> videoData;
	private View footer;
	private TextView foot_more;
	private ProgressBar foot_progress;

	private LoadingDialog loading;
	private String videoid;
	private PopupWindow popWin;
	private Button playBtn;
	private Button browseBtn;
	private Button postBtn;
	private Button cancelBtn;
	private Handler videoLvHandler;
	/**
	 * One-based index of the page most recently requested; scroll loading, refresh and the skip
	 * dialog all move it before calling listVideos.
	 */
	private int curPage;
	/**
	 * Derived in the handler from the total carried by the first item of a non-empty page; it
	 * stays unchanged when a page comes back empty.
	 */
	private int totalPage;

	// 快速操作按钮
	private QuickActionWidget mGrid;
	// 快速操作：跳页
	private static final int QA_TIAOYE = 0;

	private CustomDialog skipDlg;
	private TextView pnumTx;
	private TextView cpageTx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_sel);
		appCtx = (AppContext) getApplication();

		footer = this.getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		foot_more = (TextView) footer.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) footer
				.findViewById(R.id.listview_foot_progress);
		videoLv = (PullToRefreshListView) findViewById(R.id.vlist);
		videoData = new ArrayList<VideoItem>();
		videoAdapter = new VideoAdapter(this, videoData);
		videoLv.addFooterView(footer);
		videoLv.setAdapter(videoAdapter);

		// 列表状态标记: 1 可加载, 2 加载中, 3 已全部加载, 4 无数据
		// 加载动作: 1 刷新, 2 加载下一页, 3 跳页
		videoLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 数据为空--不用继续下面代码了
				videoLv.onScrollStateChanged(view, scrollState);
				// The tag is only set once the handler has processed a response, and the list is
				// only non-empty after that, so this early return also keeps the cast of the tag
				// below from meeting a missing tag.
				if (videoData.isEmpty())
					return;

				// 判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					// The end is reached when the footer is the last visible row; any exception
					// from the position lookup just counts as not at the end.
					if (view.getPositionForView(footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}

				int lvDataState = (Integer) videoLv.getTag();
				// Switching to the loading state before the request means further scroll events
				// cannot request the same page again while it is in flight.
				if (scrollEnd && lvDataState == Const.LISTVIEW_DATA_MORE) {
					videoLv.setTag(Const.LISTVIEW_DATA_LOADING);
					foot_more.setText(R.string.load_ing);
					foot_progress.setVisibility(View.VISIBLE);
					// 当前pageIndex
					curPage++;
					// 获取ListView数据
					listVideos(curPage, Const.LISTVIEW_ACTION_SCROLL);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// ListView滚动识别
				videoLv.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});

		videoLv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			// 获取ListView数据
			public void onRefresh() {
				curPage = 1;
				listVideos(curPage, Const.LISTVIEW_ACTION_REFRESH);
				
			}
		});

		videoLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// 跳过头部和底部
				if (position == 0 || position == videoData.size() + 1) {
					return;
				}

				videoid = videoData.get(position - 1).getId();
				popWin.showAtLocation(videoLv, Gravity.BOTTOM, 0, 0);
				popWin.update();

			}

		});

		// 视频列表及视频地址异步消息处理
		videoLvHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what >= -1) {
					if (msg.what >= 0) {

						List<VideoItem> list = (List<VideoItem>) msg.obj;

						if (list.size() != 0) {
							int totalSize = list.get(0).getTotal();
							// Ceiling division: if PAGE_SIZE were 10, a total of 25 gives
							// (25-1)/10+1 = 3 pages, and a total of 20 gives 2.
							totalPage = (totalSize - 1) / Const.PAGE_SIZE + 1;
						}

						// 数据处理
						if (msg.arg1 == Const.LISTVIEW_ACTION_REFRESH) {
							videoData.clear();// 先清除原有数据
							videoData.addAll(list);

						} else if (msg.arg1 == Const.LISTVIEW_ACTION_SCROLL) {
							// Appends only the items whose id is not already in the list, so a
							// page that overlaps earlier results adds no duplicates.
							for (VideoItem vi0 : list) {
								boolean b = false;
								for (VideoItem vi : videoData) {
									if (vi0.getId().equals(vi.getId())) {
										b = true;
										break;
									}
								}
								if (!b)
									videoData.add(vi0);
							}
						}

						// 跳页
						else if (msg.arg1 == Const.LISTVIEW_ACTION_SKIP) {
							videoData.clear();
							videoData.addAll(list);
						}

						// 判断是否已全部加载
						if (msg.what < Const.PAGE_SIZE
								|| curPage >= totalPage) {
							videoLv.setTag(Const.LISTVIEW_DATA_FULL);
							videoAdapter.notifyDataSetChanged();
							foot_more.setText(R.string.load_full);
						} else if (msg.what == Const.PAGE_SIZE) {
							videoLv.setTag(Const.LISTVIEW_DATA_MORE);
							videoAdapter.notifyDataSetChanged();
							foot_more.setText(R.string.load_more);
						}
					} else if (msg.what == -1) {
						// Resetting to the "more" state lets the next scroll to the bottom retry
						// the failed request.
						videoLv.setTag(Const.LISTVIEW_DATA_MORE);
						if (msg.arg1 == Const.LISTVIEW_ACTION_SCROLL) curPage--;// 失败的页下次重新加载
						foot_more.setText(R.string.load_error);
						((AppException) msg.obj).makeToast(VideoSel.this);
					}
					// Runs after both success and failure, so an empty adapter always ends in the
					// empty state and its footer text.
					if (videoAdapter.getCount() == 0) {
						videoLv.setTag(Const.LISTVIEW_DATA_EMPTY);
						foot_more.setText(R.string.load_empty);
					}
					foot_progress.setVisibility(ProgressBar.GONE);
					// Only a refresh closes the pull header, stamping it with the current time,
					// and jumps back to the top.
					if (msg.arg1 == Const.LISTVIEW_ACTION_REFRESH) {
						videoLv.onRefreshComplete(getString(R.string.pull_to_refresh_update)
								+ new Date().toLocaleString());
						videoLv.setSelection(0);
					}
				} else if (msg.what == -2) {
					// 获取视频地址完成
					loading.hide();
					// A null link or an unsuccessful result both end in the same failure toast.
					PlayLink pl = (PlayLink) msg.obj;
					if (pl != null && pl.isSuccess()) {
						Intent intent = new Intent(VideoSel.this, VideoPlayer.class);
						intent.putExtra("video_url", pl.getLink());
						startActivity(intent);
					} else {
						Toast.makeText(VideoSel.this, "获取视频地址失败！", Toast.LENGTH_SHORT).show();
					}
				} else if (msg.what == -10) {
					// 开始获取视频地址
					loading.show();
				} else if (msg.what == -20) {
					// 获取视频地址出错
					loading.hide();
					((AppException) msg.obj).makeToast(VideoSel.this);
				}
			}
		};

		loading = new LoadingDialog(this);
		loading.setLoadText("获取视频地址中...");

		// 初始化popupwindow
		popWin = new PopupWindow();

		View win_content = getLayoutInflater().inflate(R.layout.popwin01, null);

		popWin.setContentView(win_content);

		// A PopupWindow needs a background for outside touches and the back key to dismiss it.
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

		playBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popWin.dismiss();

				// 播放视频
				getSchoolVideoURL();

			}

		});

		browseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popWin.dismiss();

				// 跳转到评论页面
				Intent intent = new Intent(VideoSel.this, Comment.class);
				// videoid holds the id of the row tapped last, which the popup's actions all use.
				intent.putExtra("id", videoid);
				intent.putExtra("ctype", Const.VT_VIDEOINFO);

				startActivity(intent);
			}

		});

		postBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popWin.dismiss();

				Intent intent = new Intent(VideoSel.this, CommPost.class);
				intent.putExtra("id", videoid);
				intent.putExtra("ctype", Const.VT_VIDEOINFO);

				startActivity(intent);
			}

		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popWin.dismiss();

			}

		});

		// 初始化跳页对话框
		View skipContent = getLayoutInflater().inflate(R.layout.skip_dlg, null);
		pnumTx = (TextView) skipContent.findViewById(R.id.pnum);
		cpageTx = (TextView) skipContent.findViewById(R.id.c_page);
		skipDlg = new CustomDialog.Builder(this).setContent(skipContent)
				.setPositiveButton("确定", new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						String pnumStr = pnumTx.getText().toString();

						if (StringUtil.isBlank(pnumStr))
							return;

						int p;
						try {
							p = Integer.parseInt(pnumStr);
						} catch (NumberFormatException e) {
							return;
						}

						// Input equal to the current page, zero or beyond totalPage is ignored,
						// and the dialog stays open because cancel is never reached.
						if (p == curPage || p == 0 || p > totalPage)
							return;

						// curPage is set before the request so the handler's fully-loaded check
						// compares against the new page.
						curPage = p;
						listVideos(curPage, Const.LISTVIEW_ACTION_SKIP);
						skipDlg.cancel();

					}

				}).setNegtiveButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						skipDlg.cancel();

					}
				}).create();

		// 快速操作按钮
		mGrid = new QuickActionGrid(this);

		// 快速跳页
		mGrid.addQuickAction(new MyQuickAction(this, R.drawable.skip_page,
				R.string.skip_page));

		mGrid.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

			@Override
			public void onQuickActionClicked(QuickActionWidget widget,
					int position) {
				switch (position) {
				case QA_TIAOYE:
					cpageTx.setText("当前" + curPage + "/" + totalPage + "页");
					skipDlg.show();
					break;
				default:
					break;
				}
			}

		});

		// The first load uses the refresh action, so the handler replaces the list and sets the
		// initial tag state.
		curPage = 1;
		
		listVideos(curPage, Const.LISTVIEW_ACTION_REFRESH);

	}

	/**
	 * Fetches one page on a new thread and reports its item count in what (or -1 with the
	 * AppException), the list in obj and the action in arg1; several requests can be in flight,
	 * and results are handled in the order they finish.
	 */
	private void listVideos(final int pageIndex, final int action) {

		new Thread() {
			@Override
			public void run() {

				Message msg = Message.obtain();
				List<VideoItem> list = null;

				try {
					list = ApiClient.listVideos(appCtx, pageIndex);
					msg.what = list.size();
					msg.obj = list;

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
	 * Sends -10 first so the loading dialog shows, then -2 with the PlayLink or -20 with the
	 * AppException; videoid is read when the thread runs.
	 */
	private void getSchoolVideoURL() {
		new Thread() {
			@Override
			public void run() {

				videoLvHandler.sendEmptyMessage(-10);

				Message msg = Message.obtain();
				PlayLink vurl = null;

				try {
					vurl = ApiClient.getVideoURL(appCtx, videoid, Const.VT_VIDEOINFO);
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
	 * Opens the quick action grid, whose only entry shows the skip-page dialog, anchored at the
	 * given view.
	 */
	public void showQA(View view) {
		mGrid.show(view);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Popups and dialogs still showing are dismissed so their windows do not outlive the
		// activity.
		if (popWin != null)
			popWin.dismiss();

		if (loading != null)
			loading.dismiss();

		if (skipDlg != null)
			skipDlg.dismiss();

	}

}
