/*
 * Lists the videos of one theme page by page, and lets the user play a chosen video, read its
 * comments or post one, or record or pick a new video to upload. Background threads fetch each
 * page or a play link and post a Message to videoLvHandler, which runs on the main thread and is
 * the only place that changes videoData, the list's tag state and the footer text. Message.what
 * carries either the page's item count (zero or more) or a negative code. curPage, videoid and
 * video are shared between the listeners, the handler and the worker threads. The first page is
 * requested at the end of onCreate, after the handler and popups exist.
 */
package com.bralelix.gztn.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.bralelix.gztn.adapter.ThemeVideoAdapter;
import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.PlayLink;
import com.bralelix.gztn.bean.ThemeVideoItem;
import com.bralelix.gztn.bean.User;
import com.bralelix.gztn.common.Const;
import com.bralelix.gztn.common.FileUtil;
import com.bralelix.gztn.widget.LoadingDialog;
import com.bralelix.gztn.widget.PullToRefreshListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ThemeVideoSel extends BaseActivity {

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult, to
	 * tell a camera recording from a gallery pick.
	 */
	public static final int TAKE_VIDEO = 1;
	public static final int OPEN_ALBUMS = 2;
	
	/**
	 * Folder under external storage where new recordings are written; up1Btn creates it if it is
	 * missing.
	 */
	public static final String V_DIR = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera/感知童年/视频";
	
	
	private Button browseBtn;
	private Button playBtn;
	private Button postBtn;
	private Button cancelBtn;
	private PopupWindow popWin;
	
	private Button cancel2Btn;
	private Button up1Btn;
	private Button up2Btn;
	private PopupWindow popWin2;

	private Button upload;
	private TextView title;
	private AppContext appCtx;
	
	private String themeid;
	/**
	 * Id of the row tapped last. The play, browse and post buttons of popWin all act on it, so an
	 * item click must set it before popWin is shown.
	 */
	private String videoid;
	
	private View footer;
	private ProgressBar foot_progress;
	private TextView foot_more;
	private PullToRefreshListView videoLv;
	private ThemeVideoAdapter videoAdapter;
	private List<ThemeVideoItem> videoData;
	private Handler videoLvHandler;
	
	/**
	 * One-based index of the page requested last. It is reset to 1 on refresh, raised on each
	 * scroll load and lowered again if that load fails.
	 */
	private int curPage;

	/**
	 * Full path of the recording in progress. It is set before the camera starts, read back in
	 * onActivityResult and kept in the saved state so it survives recreation.
	 */
	private String video;
	
	private LoadingDialog loading;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_video_sel);

		appCtx = (AppContext) getApplication();
		// Restores the pending recording path; on a fresh start it stays null until up1Btn sets
		// it.
		if (savedInstanceState != null)
			video = savedInstanceState.getString("video");
		
		title = (TextView) findViewById(R.id.head);
		upload = (Button) findViewById(R.id.upload);
		
		footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		foot_more = (TextView) footer.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) footer.findViewById(R.id.listview_foot_progress);
			
		videoLv = (PullToRefreshListView) findViewById(R.id.vlist);
		videoData = new ArrayList<ThemeVideoItem>();
		videoAdapter = new ThemeVideoAdapter(this, videoData);
		videoLv.addFooterView(footer);
		videoLv.setAdapter(videoAdapter);
		videoLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				videoLv.onScrollStateChanged(view, scrollState);
				// No paging while the list is empty, so an empty or not yet loaded list never
				// starts a next-page request.
				if (videoData.isEmpty())
					return;
				boolean scrollEnd = false;
				// The footer counts as reached when its adapter position equals the last visible
				// one; any exception from the lookup is treated as not at the end.
				try {
					if (view.getPositionForView(footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				int lvDataState = (Integer) videoLv.getTag();
				// list state 1: more data available
				if (scrollEnd && lvDataState == Const.LISTVIEW_DATA_MORE) {
					// list state 2: loading
					videoLv.setTag(Const.LISTVIEW_DATA_LOADING);
					foot_more.setText(R.string.load_ing);
					foot_progress.setVisibility(View.VISIBLE);
					// The page number is raised before the request is made; the handler lowers it
					// again if that load fails.
					curPage++;
					// 当前pageIndex
					listVideosOfTheme(themeid, curPage, Const.LISTVIEW_ACTION_SCROLL);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				videoLv.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		videoLv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Pull-to-refresh always restarts from the first page, and the REFRESH action
				// makes the handler replace the list instead of appending to it.
				curPage = 1;
				listVideosOfTheme(themeid, curPage, Const.LISTVIEW_ACTION_REFRESH);
			}
		});
		videoLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The code treats position 0 and position size+1 (the footer) as non-item rows, so
				// data rows are shifted by one: with 3 items, positions 1 to 3 map to indexes 0 to
				// 2 and position 4 is the footer.
				if (position == 0 || position == (videoData.size()+1))
					return;
				ThemeVideoItem vi = videoData.get(position-1);
				videoid = vi.getId();
				popWin.showAtLocation(videoLv, Gravity.BOTTOM, 0, 0);
				popWin.update();
		}});

		videoLvHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Codes of minus one and above belong to list loading: zero or more is a page's
				// item count, minus one a load error. Lower codes carry the permission and
				// play-link messages.
				if (msg.what >= -1) {
					List<ThemeVideoItem> data;
					if (msg.what >= 0) {
						data = (List<ThemeVideoItem>) msg.obj;
						// action 1: refresh, action 2: load next page
						if (msg.arg1 == Const.LISTVIEW_ACTION_REFRESH) {
							videoData.clear();// 先清除原有数据
							videoData.addAll(data);
						} else if (msg.arg1 == Const.LISTVIEW_ACTION_SCROLL) {
							// Items with the same id as one already shown are skipped, so a page
							// that overlaps the list adds only new rows; each incoming item is
							// compared with every existing one.
							for (ThemeVideoItem tmp : data) {
								boolean b = false;
								for (ThemeVideoItem vi : videoData) {
									if (tmp.getId().equals(vi.getId())) {
										b = true;
										break;
									}
								}
								if (!b)
									videoData.add(tmp);
							}
						}
						// listview数据处理
						if (msg.what < Const.PAGE_SIZE) {
							videoLv.setTag(Const.LISTVIEW_DATA_FULL);
							videoAdapter.notifyDataSetChanged();// 通知listView数据改变
							foot_more.setText(R.string.load_full);
						} else if (msg.what == Const.PAGE_SIZE) {
							videoLv.setTag(Const.LISTVIEW_DATA_MORE);
							videoAdapter.notifyDataSetChanged();// 通知listView数据改变
							foot_more.setText(R.string.load_more);
						}
					} else if (msg.what == -1) {
						// 数据错误
						videoLv.setTag(Const.LISTVIEW_DATA_MORE);
						// After an error the state returns to 1 and the page counter to the page
						// before the failed one, so the next scroll to the footer tries it again.
						if (msg.arg1 == Const.LISTVIEW_ACTION_SCROLL) curPage--;
						foot_more.setText(R.string.load_error);
						((AppException) msg.obj).makeToast(ThemeVideoSel.this);
					}
					// Checked after every load result, so an empty list ends in EMPTY even after
					// an error has set MORE.
					if (videoAdapter.getCount() == 0) {
						videoLv.setTag(Const.LISTVIEW_DATA_EMPTY);
						foot_more.setText(R.string.load_empty);
					}
					foot_progress.setVisibility(View.GONE);
					// Only a refresh closes the pull header, stamps it with the current time and
					// jumps back to the top; a scroll load leaves the position alone.
					if (msg.arg1 == Const.LISTVIEW_ACTION_REFRESH) {
						videoLv.onRefreshComplete(getString(R.string.pull_to_refresh_update)
									+ new Date().toLocaleString());// 通知ListView刷新完毕
						videoLv.setSelection(0);// 返回顶部
					}
				} else if (msg.what == -2) {
					Toast.makeText(ThemeVideoSel.this, "您无此权限！", Toast.LENGTH_SHORT).show();
				} else if (msg.what == -5) {
					loading.hide();
					PlayLink pl = (PlayLink) msg.obj;
					if (pl != null && pl.isSuccess()) {
						Intent intent = new Intent(ThemeVideoSel.this,VideoPlayer.class);
						intent.putExtra("video_url", pl.getLink());
						startActivity(intent);
					} else {
						Toast.makeText(ThemeVideoSel.this, "获取视频地址失败！", Toast.LENGTH_SHORT).show();
					}
				} else if (msg.what == -10) {
					// Sent by getThemeVideoURL before its request, so the loading dialog shows
					// while the link is fetched; minus twenty hides it again after an exception.
					loading.show();
				} else if (msg.what == -20) {
					loading.hide();
					((AppException) msg.obj).makeToast(ThemeVideoSel.this);
				}
			}
		};
		
		upload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The level needed to upload depends on the current function: FUNC_SPZL needs at
				// least SCH_MASTER, FUNC_SPLY at least TEACHER, and any other function has no
				// check. A refusal posts minus two, so the handler shows the no-permission toast.
				int yxbz = appCtx.getLoginUser().getYxbz();
				int curfunc = appCtx.getCurfunc();
				// minimum approval level required for uploading
				if (curfunc == Const.FUNC_SPZL) {
					if(yxbz < User.SCH_MASTER){
						videoLvHandler.sendEmptyMessage(-2);
						return;
					}
				} else if (curfunc == Const.FUNC_SPLY) {
					if (yxbz < User.TEACHER) {
						videoLvHandler.sendEmptyMessage(-2);
						return;
					}
				}
				
				popWin2.showAtLocation(videoLv, Gravity.BOTTOM, 0, 0);
				popWin2.update();
			}
		});
		
		loading = new LoadingDialog(this);
		loading.setLoadText("获取视频地址中...");

		// Popup Window init
		popWin = new PopupWindow();
		LayoutInflater mInflater = getLayoutInflater();
		View win_content = mInflater.inflate(R.layout.popwin01, null);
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
		playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popWin.dismiss();
				
				// Playback needs a link from the server, so the link is fetched on a worker thread
				// and the player is opened from the handler.
				getThemeVideoURL();
			}
		});
		browseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popWin.dismiss();

				Intent intent = new Intent(ThemeVideoSel.this, Comment.class);
				intent.putExtra("id", videoid);
				intent.putExtra("ctype", Const.VT_UALL);
				startActivity(intent);
			}
		});
		postBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popWin.dismiss();
				
				Intent intent = new Intent(ThemeVideoSel.this, CommPost.class);
				intent.putExtra("id", videoid);
				intent.putExtra("ctype", Const.VT_UALL);
				startActivity(intent);
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popWin.dismiss();
			}
		});
		
		// popWin2 offers the two upload sources: recording a new video or picking one from the
		// gallery.
		popWin2 = new PopupWindow();
		View win_content2 = mInflater.inflate(R.layout.popwin03, null);
		popWin2.setContentView(win_content2);
		popWin2.setBackgroundDrawable(new BitmapDrawable());
		popWin2.setFocusable(true);
		popWin2.setTouchable(true);
		popWin2.setOutsideTouchable(true);
		popWin2.setWidth(LayoutParams.MATCH_PARENT);
		popWin2.setHeight(LayoutParams.WRAP_CONTENT);
		popWin2.setAnimationStyle(R.style.popuStyle);
		
		up1Btn = (Button) win_content2.findViewById(R.id.btn1);
		up2Btn = (Button) win_content2.findViewById(R.id.btn2);
		cancel2Btn = (Button) win_content2.findViewById(R.id.btn3);
		
		up1Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popWin2.dismiss();
				
				File saveDir = new File(V_DIR);
				if(!saveDir.exists())
					saveDir.mkdirs();
				// The file name is the current time down to the second plus .mp4; for example, a
				// recording started at 14:05:09 gets a name ending in 140509.mp4.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				String vname = sdf.format(new Date()) + ".mp4";
				video = V_DIR + "/" + vname;
				
				// The camera app is asked to write to the prepared path; a quality extra of 0
				// requests low quality.
				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(video)));
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				startActivityForResult(intent, TAKE_VIDEO);
			}
		});
		up2Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popWin2.dismiss();
				
				Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, OPEN_ALBUMS);
			}
		});
		cancel2Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popWin2.dismiss();
			}
		});

		// The themeid from the starting Intent is used by every page request and is passed on to
		// the upload screen.
		Intent intent = getIntent();
		themeid = intent.getStringExtra("themeid");
		title.setText(intent.getStringExtra("themename"));

		curPage = 1;
		listVideosOfTheme(themeid, curPage, Const.LISTVIEW_ACTION_REFRESH);
	}

	private void listVideosOfTheme(final String themeid, final int pageIndex,
			final int action) {
		new Thread() {
			public void run() {
				// Message.what is the page's item count on success or minus one on failure; arg1
				// carries the action, so the handler knows whether to replace or append.
				Message msg = Message.obtain();				
				try {
					List<ThemeVideoItem> data = ApiClient.listVideosOfTheme(appCtx, pageIndex, themeid);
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
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept for a camera result that arrives after the system has recreated this screen.
		outState.putString("video", video);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == TAKE_VIDEO) {
			if (resultCode == RESULT_OK) {
				// A recording made to an explicit path is announced to the media scanner so it
				// appears in the gallery; its size is read from the file itself.
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.parse("file://" + video);
				scanIntent.setData(uri);
				sendBroadcast(scanIntent);
				
				String v_size = FileUtil.getFormatSize(new File(video).length());
				
				Intent intent = new Intent(ThemeVideoSel.this, ThemeVideoUpload.class);
				intent.putExtra("themeid", themeid);
				intent.putExtra("video", video);
				intent.putExtra("size", v_size);
				startActivity(intent);
			} 
		} else if (requestCode == OPEN_ALBUMS) {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				
				// For a gallery pick, the path and size come from the media store row the returned
				// Uri points to: column 0 is the file path and column 1 its size in bytes.
				String[] columns = {MediaStore.Video.Media.DATA,MediaStore.Video.Media.SIZE};
				Cursor cursor = getContentResolver().query(uri, columns, null, null, null);
				cursor.moveToFirst();
				String v_path = cursor.getString(0);
				String v_size = FileUtil.getFormatSize(cursor.getInt(1));
				cursor.close();
				
				Intent intent = new Intent(ThemeVideoSel.this, ThemeVideoUpload.class);
				intent.putExtra("themeid", themeid);
				intent.putExtra("video", v_path);
				intent.putExtra("size", v_size);
				startActivity(intent);
			}
		}
	}

	private void getThemeVideoURL() {
		new Thread() {
			public void run() {
				// videoid is read when the thread runs, so the video played is the one from the
				// most recent item tap.
				videoLvHandler.sendEmptyMessage(-10);
				
				Message msg = Message.obtain();
				
				try {
					PlayLink vurl = ApiClient.getVideoURL(appCtx, videoid, Const.VT_UALL);
					msg.what = -5;
					msg.obj = vurl;
				} catch (AppException e) {
					msg.what = -20;
					msg.obj = e;
				}
				videoLvHandler.sendMessage(msg);
			}
		}.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The popups and the loading dialog are dismissed so none stays attached to the destroyed
		// screen's window.
		if (popWin != null) popWin.dismiss();
		if (popWin2 != null) popWin2.dismiss();
		
		if (loading != null) loading.dismiss(); 
	}
}
