/*
 * Shows a paged, pull-to-refresh list of ThemeItem records fetched by ApiClient for the function
 * held in AppContext, and lets users with a high enough getYxbz level open, edit or delete a theme
 * from a bottom popup. The network work runs on background threads in listThemes and deleteTheme,
 * which report back only through themeLvHandler; after creation, that main-thread handler is the
 * only code that changes themeData and the footer text. The list's tag holds its load state (more,
 * loading, full, empty), and the scroll listener fetches the next page only when that tag is
 * LISTVIEW_DATA_MORE. curPage is shared by the scroll, refresh and delete paths, and it is rolled
 * back when a scroll load fails.
 */
package com.bralelix.gztn.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelix.gztn.AppContext;
import com.bralelix.gztn.AppException;
import com.bralelix.gztn.R;
import com.bralelix.gztn.adapter.ThemeAdapter;
import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.ThemeItem;
import com.bralelix.gztn.bean.User;
import com.bralelix.gztn.common.Const;
import com.bralelix.gztn.widget.LoadingDialog;
import com.bralelix.gztn.widget.PullToRefreshListView;
import com.bralelix.gztn.widget.PullToRefreshListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Theme extends BaseActivity{
	private PopupWindow popWin;
	private Button enterBtn, editBtn, delBtn, canBtn;
	
	private AppContext appCtx;
	private Button retBtn, cBtn;
	private TextView barTitle;
	/**
	 * The last requested page number. It is reset to 1 by every refresh, raised before a scroll
	 * load, and lowered again by the handler if that load fails.
	 */
	private int curPage;
	/**
	 * The index into themeData of the row the popup acts on: the clicked list position minus one
	 * for the pull-to-refresh header.
	 */
	private int pos;
	private PullToRefreshListView themeLv;
	private View footer;
	private TextView foot_more;
	private ProgressBar foot_progress;
	/**
	 * The backing list shared with themeAdapter. It is changed in place, so the adapter shows the
	 * changes after notifyDataSetChanged.
	 */
	private List<ThemeItem> themeData;
	/**
	 * Receives worker results. msg.what is the row count (0 or more) for a list load, -1 for a
	 * list failure, -4 or -5 for a delete that returned true or false, -10 to show the loading
	 * dialog, and -20 for a delete exception. -2 shows a permission toast.
	 */
	private Handler themeLvHandler;
	private ThemeAdapter themeAdapter;
	private LoadingDialog loading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.themeui);
		appCtx = (AppContext)getApplication();
		retBtn = (Button)findViewById(R.id.ret);
		cBtn = (Button)findViewById(R.id.ctheme);
		barTitle = (TextView)findViewById(R.id.bartitle);
		barTitle.setText(appCtx.getFuncname());
		// The footer is inflated without a parent and added below the list, so its position can be
		// compared with the last visible row to detect scrolling to the end.
		footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		foot_more = (TextView)footer.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar)footer.findViewById(R.id.listview_foot_progress);
		themeLv = (PullToRefreshListView)findViewById(R.id.themelist);
		themeData = new ArrayList<ThemeItem>();
		themeAdapter = new ThemeAdapter(this, themeData);
		// The footer is added before setAdapter, which older ListView versions require.
		themeLv.addFooterView(footer);
		themeLv.setAdapter(themeAdapter);
		
		retBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}	
		});
		cBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Theme.this, CreateTheme.class);
				intent.putExtra("posttype", Const.THEME_ADD);
				startActivity(intent);
			}
			
		});
		themeLv.setOnScrollListener(new OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Scroll events are forwarded so the pull-to-refresh widget keeps tracking its
				// header while this activity also listens.
				themeLv.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}

			//滚动到listview底部时加载更多数据
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				themeLv.onScrollStateChanged(view, scrollState);
				// With no rows loaded there is no page to continue from, so the end-of-list check
				// is skipped.
				if(themeData.isEmpty()) return;
				
				boolean scrollEnd = false;
				// An exception from the footer position lookup counts as not being at the end.
				try{
					if(view.getPositionForView(footer) == view.getLastVisiblePosition()){
						scrollEnd = true;
					}
				}catch(Exception e){
					scrollEnd = false;
				}
				
				int lvDataState = (Integer)themeLv.getTag();
				// The state is set to LOADING before the request, so further scroll-state changes
				// during the request cannot start a second page load.
				if(scrollEnd && lvDataState == Const.LISTVIEW_DATA_MORE){
					themeLv.setTag(Const.LISTVIEW_DATA_LOADING);
					foot_more.setText(R.string.load_ing);
					foot_progress.setVisibility(View.VISIBLE);
					curPage += 1;
					listThemes(appCtx.getCurfunc(), curPage, Const.LISTVIEW_ACTION_SCROLL);
				}
			}
		});
		themeLv.setOnRefreshListener(new OnRefreshListener(){
			@Override
			public void onRefresh() {
				// A refresh always restarts from page 1, and the handler then replaces themeData
				// instead of merging into it.
				curPage = 1;
				listThemes(appCtx.getCurfunc(), curPage, Const.LISTVIEW_ACTION_REFRESH);
			}
		});
		themeLv.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// skip the pull-to-refresh header and the footer
				if(position == 0 || position == themeData.size() + 1) return;
				
				// Header row 0 shifts every index by one: tapping position 3 selects
				// themeData.get(2).
				pos = position-1;
				int yxbz = appCtx.getLoginUser().getYxbz();
				int curfunc = appCtx.getCurfunc();
				// Users at or above SCH_MASTER in FUNC_SPZL, or at or above TEACHER in FUNC_SPZY,
				// get the manage popup; other users open ThemeVideoSel directly. Any other curfunc
				// value ignores the click.
				if(curfunc == Const.FUNC_SPZL){
					if(yxbz >= User.SCH_MASTER){
						popWin.showAtLocation(themeLv, Gravity.BOTTOM, 0, 0);
			        	popWin.update();
					}else{
						ThemeItem ti = themeData.get(position-1);
						Intent intent = new Intent(Theme.this, ThemeVideoSel.class);
						intent.putExtra("themeid", ti.getId());
						intent.putExtra("themename", ti.getName());
						startActivity(intent);
					}
					
				}else if(curfunc == Const.FUNC_SPZY){
					if(yxbz >= User.TEACHER){
						popWin.showAtLocation(themeLv, Gravity.BOTTOM, 0, 0);
			        	popWin.update();
					}else{
						ThemeItem ti = themeData.get(position-1);
						Intent intent = new Intent(Theme.this, ThemeVideoSel.class);
						intent.putExtra("themeid", ti.getId());
						intent.putExtra("themename", ti.getName());
						startActivity(intent);
					}
					
				}
			}
		});
		
		themeLvHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Codes of -1 and above are list-load results; codes below -1 belong to the delete
				// and permission paths.
				if(msg.what >= -1){
					if(msg.what >= 0){
						List<ThemeItem> data = (List<ThemeItem>)msg.obj;
						if(msg.arg1 == Const.LISTVIEW_ACTION_REFRESH){
							themeData.clear();
							themeData.addAll(data);
						}else if(msg.arg1 == Const.LISTVIEW_ACTION_SCROLL){
							// Scroll pages are merged by id, so an item whose id is already in
							// themeData is skipped rather than shown twice.
							for(ThemeItem tmp : data){
								boolean b = false;
								for(ThemeItem vi : themeData){
									if(tmp.getId().equals(vi.getId())){
										b = true;
										break;
									}
								}
								if(!b) themeData.add(tmp);
							}
						}
						// A page with fewer rows than PAGE_SIZE marks the list FULL, and exactly
						// PAGE_SIZE rows leave it MORE. A larger count matches neither branch and
						// leaves the tag and footer unchanged.
						if(msg.what < Const.PAGE_SIZE){
							themeLv.setTag(Const.LISTVIEW_DATA_FULL);
							themeAdapter.notifyDataSetChanged();
							foot_more.setText(R.string.load_full);
						}else if(msg.what == Const.PAGE_SIZE){
							themeLv.setTag(Const.LISTVIEW_DATA_MORE);
							themeAdapter.notifyDataSetChanged();
							foot_more.setText(R.string.load_more);
						}
					}else if(msg.what == -1){
						// A failure sets the state back to MORE so that scrolling retries. For a
						// scroll load the page is stepped back: a failed page 3 returns curPage to
						// 2, so the next scroll requests page 3 again.
						themeLv.setTag(Const.LISTVIEW_DATA_MORE);
						if(msg.arg1 == Const.LISTVIEW_ACTION_SCROLL) curPage--;// 失败的页下次重新加载
						foot_more.setText(R.string.load_error);
						((AppException)msg.obj).makeToast(Theme.this);
					}
					// This check runs after both success and failure, so an empty result or a
					// failed first load ends in the EMPTY state, overriding the state set above.
					if(themeAdapter.getCount() == 0){
						themeLv.setTag(Const.LISTVIEW_DATA_EMPTY);
						foot_more.setText(R.string.load_empty);
					}
					
					foot_progress.setVisibility(View.GONE);
					// Only a refresh closes the pull header, labelling it with the current time,
					// and jumps back to the first row.
					if(msg.arg1 == Const.LISTVIEW_ACTION_REFRESH){
						themeLv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
						themeLv.setSelection(0);					
					}
				}else if(msg.what == -2){
					Toast.makeText(Theme.this, "您无此权限！", Toast.LENGTH_SHORT).show();
				}else if(msg.what == -4){
					// After a successful delete the list is reloaded from page 1, so rows and
					// later values of pos follow the new server list.
					loading.hide();
					Toast.makeText(Theme.this, "删除成功！", Toast.LENGTH_SHORT).show();
					curPage = 1;
					listThemes(appCtx.getCurfunc(), curPage, Const.LISTVIEW_ACTION_REFRESH);
				}else if(msg.what == -5){
					loading.hide();
					Toast.makeText(Theme.this, "删除主题失败！", Toast.LENGTH_SHORT).show();
				}else if(msg.what == -10){
					loading.show();
				}else if(msg.what == -20){
					loading.hide();
					((AppException)msg.obj).makeToast(Theme.this);
				}
				
			}
		};
		
		// The create button uses the same level thresholds as the row click and is hidden for
		// users below them.
		int yxbz = appCtx.getLoginUser().getYxbz();
		int curfunc = appCtx.getCurfunc();
		if(curfunc == Const.FUNC_SPZL){
			if(yxbz < User.SCH_MASTER){
				cBtn.setVisibility(View.GONE);
			}
		}else if(curfunc == Const.FUNC_SPZY){
			if(yxbz < User.TEACHER){
				cBtn.setVisibility(View.GONE);
			}
		}
		
		// deleteTheme shows this dialog with message -10 and hides it again with -4, -5 or -20.
		loading = new LoadingDialog(this);
		loading.setLoadText("删除中...");
		
		popWin = new PopupWindow();
		View win_content = getLayoutInflater().inflate(R.layout.popwin05, null);
		popWin.setContentView(win_content);
		// A background drawable together with focusable and outside-touchable lets a touch outside
		// the popup or the back key dismiss it.
		popWin.setBackgroundDrawable(new BitmapDrawable());
		popWin.setFocusable(true);
		popWin.setTouchable(true);
		popWin.setOutsideTouchable(true);
        //设置弹出窗体的宽
        popWin.setWidth(LayoutParams.FILL_PARENT);
        //设置弹出窗体的高
        popWin.setHeight(LayoutParams.WRAP_CONTENT);
        //设置弹出窗体的动画效果
        popWin.setAnimationStyle(R.style.popuStyle);
        enterBtn = (Button)win_content.findViewById(R.id.btn0);
        editBtn = (Button)win_content.findViewById(R.id.btn1);
        delBtn = (Button)win_content.findViewById(R.id.btn2);
        canBtn = (Button)win_content.findViewById(R.id.btn3);
        enterBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				popWin.dismiss();
				// pos was set by the row click that opened this popup.
				ThemeItem ti = themeData.get(pos);
				Intent intent = new Intent(Theme.this, ThemeVideoSel.class);
				intent.putExtra("themeid", ti.getId());
				intent.putExtra("themename", ti.getName());
				startActivity(intent);
			}
		});
        editBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				popWin.dismiss();
				
				ThemeItem ti = themeData.get(pos);
				Intent intent = new Intent(Theme.this, CreateTheme.class);
				intent.putExtra("posttype", Const.THEME_EDIT);
				intent.putExtra("_id", ti.getId());
				intent.putExtra("title", ti.getName());
				intent.putExtra("descript", ti.getDescription());
				intent.putExtra("icon", ti.getIcon());
				startActivity(intent);
			}
		});
        delBtn.setOnClickListener(new OnClickListener(){
        	@Override
			public void onClick(View v) {
        		popWin.dismiss();
				ThemeItem ti = themeData.get(pos);
				// The popup closes before the delete thread starts, and the result arrives later
				// through the handler.
				deleteTheme(ti.getId());
			}
		});
        canBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				popWin.dismiss();
			}
		});
		
		// The first load runs as a refresh, so the handler clears themeData and closes the header.
		curPage = 1;
		listThemes(appCtx.getCurfunc(), curPage, Const.LISTVIEW_ACTION_REFRESH);
	}
	
	/**
	 * Fetches one page off the main thread and posts one message: the row count in what and the
	 * list in obj, or -1 with the AppException. arg1 carries the action, so the handler knows
	 * whether to replace or merge. A func other than the two handled cases sends an empty list
	 * with what 0.
	 */
	private void listThemes(final int func, final int pageIndex, final int action){
		new Thread(){
			public void run() {
				Message msg = Message.obtain();
				try{
					List<ThemeItem> data = new ArrayList<ThemeItem>();
					switch(func){
					case Const.FUNC_SPZL:
						data = ApiClient.listThemesOfSchool(appCtx, pageIndex);
						break;
					case Const.FUNC_SPZY:
						data = ApiClient.listThemesOfClass(appCtx, pageIndex);
						break;
					}
					msg.what = data.size();
					msg.obj = data;
				}catch(AppException e){
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action;
				themeLvHandler.sendMessage(msg);
			}
		}.start();
	}
	
	private void deleteTheme(final String themeid){
		new Thread(){
			public void run() {
				// The show request is queued on the same handler before the API call, so the
				// dialog is up while the call runs and the result message is handled after it.
				themeLvHandler.sendEmptyMessage(-10);
				Message msg = Message.obtain();
				try{
					// Only the post type and themeid are passed. A true result is treated as a
					// successful delete, which reloads page 1.
					boolean ret = ApiClient.postTheme(appCtx, Const.THEME_DELETE, null, null, null, null, themeid);
					if(ret)
						msg.what = -4;
					else
						msg.what = -5;
				}catch(AppException e){
					msg.what = -20;
					msg.obj = e;
				}
				themeLvHandler.sendMessage(msg);
			}
		}.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The popup and dialog are dismissed so they are not left attached to the finished
		// activity's window.
		if(popWin != null) popWin.dismiss();
		if(loading != null) loading.dismiss();
	}

}
