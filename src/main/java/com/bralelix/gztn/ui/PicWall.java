/*
 * Shows a paged grid of pictures from the server, filtered by a key picked in a popup, with
 * per-picture actions (zoom, info dialog, view or post comments), an upload entry point and a
 * jump-to-page dialog. Every load goes through listPictureWall, which calls ApiClient on a worker
 * thread and posts the list or the AppException to picLvHandler; only that handler changes picData
 * and totalPage. After a full page that is not the last, picData ends with a null entry that the
 * adapter shows as a footer, and the handler removes the last entry before merging new data.
 * listPictureWall sets the footer status to 2, and the scroll listener starts no further load
 * while it is 2.
 */
package com.bralelix.gztn.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bralelix.gztn.AppContext;
import com.bralelix.gztn.AppException;
import com.bralelix.gztn.R;
import com.bralelix.gztn.adapter.PicAdapter;
import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.PicItem;
import com.bralelix.gztn.common.Const;
import com.bralelix.gztn.common.StringUtil;
import com.bralelix.gztn.widget.CustomDialog;

import greendroid.widget.MyQuickAction;
import greendroid.widget.QuickActionGrid;
import greendroid.widget.QuickActionWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * 照片墙展示
 *
 */
public class PicWall extends BaseActivity {
	
	//应用继承的类
	private AppContext appCtx;
	
	//标题栏返回按钮
	private ImageView retBtn;
	
	/**
	 * Title-bar button that opens the upload-target popup, popWin2.
	 */
	private ImageView btn1;
	
	/**
	 * Title-bar button that opens the filter popup, popWin.
	 */
	private ImageView btn2;
	
	//照片信息对话框
	private CustomDialog dialog;
	
	//照片信息内容视图
	private View content;
	
	//布局参数
	private LinearLayout.LayoutParams lp;
	
	//标题标签
	private TextView titleTx;
	
	//描述标签
	private TextView descriptTx;
	
	//点击次数标签
	private TextView clickTx;
	
	//大小标签
	private TextView sizeTx;
	
	//日期标签
	private TextView dateTx;
	
	//图片内容适配器
	private PicAdapter picAdapter;
	
	//图片列表的数据
	private List<PicItem> picData;
	
	//当前页
	private int curPage;
	
	//总页数
	private int totalPage;
	
	/**
	 * Set once the last page is reached. It stops scroll loading until the skip dialog or a full
	 * page clears it.
	 */
	private boolean isLoadFinished;
	
	//图片列表
	private GridView picLv;
	
	//处理图片列表中的信息
	private Handler picLvHandler;
	
	//弹出的窗口
	private PopupWindow popWin;
	
	/**
	 * Buttons of popWin: pbtn0 to pbtn4 each set a filter key and reload from page 1, while
	 * pcanBtn only closes the popup.
	 */
	private Button pbtn0;
	
	private Button pbtn1;
	
	private Button pbtn2;	
	
	private Button pbtn3;
	
	private Button pbtn4;
	
	private Button pcanBtn;
	
	/**
	 * Upload-target popup; its buttons record the target in appCtx and open PicSel.
	 */
	private PopupWindow popWin2;
	
	private Button upBtn1;
	
	private Button upBtn2;
	
	private Button upcanBtn;
	
	/**
	 * Per-picture action popup shown on item click; its buttons act on picData.get(pos).
	 */
	private PopupWindow popWin3;
	
	private Button viewBtn;
	
	private Button infoBtn;
	
	private Button commBtn;
	
	private Button postBtn;
	
	private Button kcanBtn;
	
	/**
	 * Filter sent with each listPictureWall request; the worker thread reads it when it runs, so a
	 * change applies from the next load.
	 */
	private String key = "";
	
	//按下图片列表中的项目,得到的整数
	private int pos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picwall);
		// 布局参数
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 17.0f);
		// 应用继承的类
		appCtx = (AppContext) getApplication();

		// 获取标题按钮
		retBtn = (ImageView) findViewById(R.id.ret);
		btn1 = (ImageView) findViewById(R.id.btn1);
		btn2 = (ImageView) findViewById(R.id.btn2);
		// 加载标题适配器
		picLv = (GridView) findViewById(R.id.grid);
		picData = new ArrayList<PicItem>();
		picAdapter = new PicAdapter(this, picData);
		picLv.setAdapter(picAdapter);
		// Loads the next page only when scrolling stops with the last position in view and loading
		// has not finished.
		picLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// 数据已经完全显示出来
					if (view.getLastVisiblePosition() == view.getCount() - 1
							&& !isLoadFinished) {
						// 如果正在加载数据,则忽略
						if (picAdapter.getFooterView().getStatus() == 2)
							return;
						// The page is advanced before the request; the error branch of
						// picLvHandler steps it back for scroll loads so the same page is retried.
						curPage++;
						listPictureWall(curPage, Const.LISTVIEW_ACTION_SCROLL);
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		picLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				// Remembers which item the action popup refers to; the popup's buttons read it
				// later.
				pos = position;
				popWin3.showAtLocation(picLv, Gravity.BOTTOM, 0, 0);
				popWin3.update();
			}
		});
		// 分别设置监听
		retBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				popWin2.showAtLocation(picLv, Gravity.BOTTOM, 0, 0);
				popWin2.update();
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				popWin.showAtLocation(picLv, Gravity.BOTTOM, 0, 0);
				popWin.update();
			}
		});
		picLvHandler = new Handler() {
			public void handleMessage(final Message msg) {
				// what holds the item count on success and -1 on failure.
				if (msg.what >= 0) {
					// Drops the last entry, which after a full page is the null footer
					// placeholder; left in, the id check in the scroll branch would call getId on
					// null.
					removeNull();
					final List<PicItem> data = (List<PicItem>) msg.obj;
					// Each item carries the overall total, so the first one suffices; an empty
					// page leaves totalPage unchanged.
					if (data.size() != 0) {
						int total = data.get(0).getTotal();
						// Ceiling division: if a page held 10, a total of 25 gives 24/10+1 = 3
						// pages and a total of 20 gives 19/10+1 = 2.
						totalPage = (total - 1) / Const.PAGE_SIZE_PW + 1;
					}
					if (msg.arg1 == Const.LISTVIEW_ACTION_REFRESH) {
						picData.clear();// 先清除原有数据
						picData.addAll(data);
					} else if (msg.arg1 == Const.LISTVIEW_ACTION_SCROLL) {
						// Scroll loads append only items whose id is not already in the grid,
						// comparing each new item with every shown one.
						for (final PicItem tmp : data) {
							boolean b = false;
							for (final PicItem vi : picData) {
								if (tmp.getId().equals(vi.getId())) {
									b = true;
									break;
								}
							}
							if (!b) {
								picData.add(tmp);
							}
						}
					} else if (msg.arg1 == Const.LISTVIEW_ACTION_SKIP) {// 跳页状态
						picData.clear();// 先清除原有数据
						picData.addAll(data);
					}
					// A short page or reaching the last page ends loading and hides the footer; if
					// a page held 10, getting 7 items, or being on page 3 of 3, takes this branch.
					if (msg.what < Const.PAGE_SIZE_PW
							|| curPage >= totalPage) {
						isLoadFinished = true;
						picAdapter.notifyDataSetChanged();
						picAdapter.setFootreViewEnable(false);
						picAdapter.setFooterViewStatus(0);
					} else {
						// Only an exactly full page that is not the last gets the null
						// placeholder, which the adapter shows as the footer and the scroll check
						// meets as the last position.
						if (msg.what == Const.PAGE_SIZE_PW) {
							picData.add(null);// 加入一个null作为footerView
							isLoadFinished = false;
							picAdapter.notifyDataSetChanged();
							picAdapter.setFootreViewEnable(true);
							picAdapter.setFooterViewStatus(1);
						}
					}
				} else if (msg.what == -1) {
					// 有异常--显示加载出错 & 弹出错误消息
					if (msg.arg1 == Const.LISTVIEW_ACTION_SCROLL) curPage--;// 失败的页下次重新加载
					// Status 1 is not 2, so the scroll listener's loading guard no longer blocks a
					// retry.
					picAdapter.setFootreViewEnable(true);
					picAdapter.setFooterViewStatus(1);
					((AppException) msg.obj).makeToast(PicWall.this);
				}
				// When the adapter reports no items the footer is hidden, overriding the error
				// branch above.
				if (picAdapter.getCount() == 0) {
					picAdapter.setFootreViewEnable(false);
					picAdapter.setFooterViewStatus(0);
				}
			}
		};
		// The info dialog's content view is built once, and infoBtn refills its labels for each
		// picture.
		content = getLayoutInflater().inflate(R.layout.pic_info, null);
		titleTx = (TextView) content.findViewById(R.id.biaoti); // 标题
		descriptTx = (TextView) content.findViewById(R.id.miaoshu); // 描述
		clickTx = (TextView) content.findViewById(R.id.dianji);
		sizeTx = (TextView) content.findViewById(R.id.daxiao);
		dateTx = (TextView) content.findViewById(R.id.riqi);
		dialog = new CustomDialog.Builder(PicWall.this).setTitle("照片信息")
				.setContent(content)
				.setPositiveButton("确定", new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
					}
				}).create();
		// All three popups are set up the same way: a background drawable together with
		// outside-touchable lets a touch outside close them, and focusable lets them receive key
		// events such as Back.
		popWin = new PopupWindow();
		final LayoutInflater mInflater = getLayoutInflater();
		final View win_content = mInflater.inflate(R.layout.popwin02, null);
		popWin.setContentView(win_content);
		popWin.setBackgroundDrawable(new BitmapDrawable());
		popWin.setFocusable(true);
		popWin.setTouchable(true);
		popWin.setOutsideTouchable(true);
		popWin.setWidth(LinearLayout.LayoutParams.FILL_PARENT);
		popWin.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		popWin.setAnimationStyle(R.style.popuStyle);
		// initial
		pbtn0 = (Button) win_content.findViewById(R.id.btn0);
		pbtn1 = (Button) win_content.findViewById(R.id.btn1);
		pbtn2 = (Button) win_content.findViewById(R.id.btn2);
		pbtn3 = (Button) win_content.findViewById(R.id.btn3);
		pbtn4 = (Button) win_content.findViewById(R.id.btn4);
		pcanBtn = (Button) win_content.findViewById(R.id.btn5);
		// 按类别筛选
		pbtn0.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				popWin.dismiss();
				// Restores key to the value it starts with.
				key = "";
				curPage = 1;
				listPictureWall(curPage, Const.LISTVIEW_ACTION_REFRESH);
			}
		});
		pbtn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				popWin.dismiss();
				key = "class";
				curPage = 1;
				listPictureWall(curPage, Const.LISTVIEW_ACTION_REFRESH);
			}
		});
		pbtn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				popWin.dismiss();
				key = "teacher";
				curPage = 1;
				listPictureWall(curPage, Const.LISTVIEW_ACTION_REFRESH);
			}
		});
		pbtn3.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				popWin.dismiss();
				key = "student";
				curPage = 1;
				listPictureWall(curPage, Const.LISTVIEW_ACTION_REFRESH);
			}
		});
		pbtn4.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				popWin.dismiss();
				key = "self";
				curPage = 1;
				listPictureWall(curPage, Const.LISTVIEW_ACTION_REFRESH);
			}
		});
		// cancel
		pcanBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				popWin.dismiss();
			}
		});
		popWin2 = new PopupWindow();
		final View win_content2 = mInflater.inflate(R.layout.popwin04, null);
		popWin2.setContentView(win_content2);
		popWin2.setBackgroundDrawable(new BitmapDrawable());
		popWin2.setFocusable(true);
		popWin2.setTouchable(true);
		popWin2.setOutsideTouchable(true);
		popWin2.setWidth(LinearLayout.LayoutParams.FILL_PARENT);
		popWin2.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		popWin2.setAnimationStyle(R.style.popuStyle);
		// initial
		upBtn1 = (Button) win_content2.findViewById(R.id.btn1);
		upBtn2 = (Button) win_content2.findViewById(R.id.btn2);
		upcanBtn = (Button) win_content2.findViewById(R.id.btn3);
		// upload
		upBtn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// PicUpload later reads this target back through getPic_upload and passes it to
				// ApiClient.uploadPicWallImg.
				appCtx.setPic_upload("Class");
				popWin2.dismiss();
				final Intent intent = new Intent(PicWall.this,
						PicSel.class);
				startActivity(intent);
			}
		});
		upBtn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				appCtx.setPic_upload("Auto");
				popWin2.dismiss();
				final Intent intent = new Intent(PicWall.this,
						PicSel.class);
				startActivity(intent);
			}
		});
		// cancel
		upcanBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				popWin2.dismiss();
			}
		});
		popWin3 = new PopupWindow();
		final View win_content3 = mInflater.inflate(R.layout.popwin06, null);
		popWin3.setContentView(win_content3);
		popWin3.setBackgroundDrawable(new BitmapDrawable());
		popWin3.setFocusable(true);
		popWin3.setTouchable(true);
		popWin3.setOutsideTouchable(true);
		popWin3.setWidth(LinearLayout.LayoutParams.FILL_PARENT);
		popWin3.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		popWin3.setAnimationStyle(R.style.popuStyle);
		// initial
		viewBtn = (Button) win_content3.findViewById(R.id.btn0);
		infoBtn = (Button) win_content3.findViewById(R.id.btn1);
		commBtn = (Button) win_content3.findViewById(R.id.btn3);
		postBtn = (Button) win_content3.findViewById(R.id.btn4);
		kcanBtn = (Button) win_content3.findViewById(R.id.btn2);
		// view
		viewBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				popWin3.dismiss();
				final Intent intent = new Intent(PicWall.this,
						ImageZoomDialog.class);
				// pos comes from the latest item click; the intent carries the item's path with
				// "o" appended as img_url.
				final PicItem pi = picData.get(pos);
				intent.putExtra("img_url", pi.getPath() + "o");
				startActivity(intent);
			}
		});
		infoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				popWin3.dismiss();
				final PicItem pi = picData.get(pos);
				titleTx.setText(pi.getTitle());
				descriptTx.setText(pi.getDescript());
				clickTx.setText(String.valueOf(pi.getClick()));
				sizeTx.setText(pi.getSize());
				dateTx.setText(pi.getDate());
				dialog.show();
			}
		});
		// 查看评论
		commBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				popWin3.dismiss();
				final PicItem pi = picData.get(pos);
				final Intent intent = new Intent(PicWall.this,
						Comment.class);
				// Both comment actions name the picture by its id plus the fixed type "Inf_Imgs".
				intent.putExtra("id", pi.getId());
				intent.putExtra("ctype", "Inf_Imgs");
				startActivity(intent);
			}
		});
		// 发表评论
		postBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				popWin3.dismiss();
				final PicItem pi = picData.get(pos);
				final Intent intent = new Intent(PicWall.this,
						CommPost.class);
				intent.putExtra("id", pi.getId());
				intent.putExtra("ctype", "Inf_Imgs");
				startActivity(intent);
			}
		});
		// cancel
		kcanBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				popWin3.dismiss();
			}
		});
		// 初始化跳页对话框....
		final View skipContent = getLayoutInflater().inflate(
				R.layout.skip_dlg, null);
		pnumTx = (TextView) skipContent.findViewById(R.id.pnum);
		cpageTx = (TextView) skipContent.findViewById(R.id.c_page);
		skipDlg = new CustomDialog.Builder(PicWall.this)
				.setContent(skipContent)
				.setPositiveButton("确定", new View.OnClickListener() {
					public void onClick(View v) {
						// The keyboard is hidden before the page number is read, whatever the
						// outcome.
						hideInput();
						String pnumStr = pnumTx.getText().toString();
						// Blank or non-numeric input does nothing and leaves the dialog open.
						if (!StringUtil.isBlank(pnumStr)) {
							int p;
							try {
								p = Integer.parseInt(pnumStr);
							} catch (NumberFormatException e) {
								return;
							}
							// Jumps only to a page that differs from the current one, is not 0 and
							// does not exceed totalPage: with 3 pages, entering 2 on page 1 loads,
							// while 3 on page 3 or 5 is ignored. isLoadFinished is cleared so
							// scroll loading can resume after the jump.
							if (p != curPage && p != 0 && p <= totalPage) {
								isLoadFinished = false;
								curPage = p;
								listPictureWall(curPage, Const.LISTVIEW_ACTION_SKIP);
								skipDlg.cancel();
							}
						}
					}
				}).setNegtiveButton("取消", new View.OnClickListener() {
					public void onClick(View v) {
						skipDlg.cancel();
					}
				}).create();
		// 初始化悬浮菜单列表
		mGrid = new QuickActionGrid(this);
		// The grid has a single action, so its click position is 0, matching QA_TIAOYE.
		mGrid.addQuickAction(new MyQuickAction(this,
				R.drawable.skip_page, R.string.skip_page));
		mGrid.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
			public void onQuickActionClicked(QuickActionWidget widget,
					int position) {
				switch (position) {
				case QA_TIAOYE:// 跳页
					// Shows the current and total page in the dialog before it opens.
					cpageTx.setText("当前" + curPage + "/" + totalPage + "页");
					skipDlg.show();
					break;
				}
			}
		});
		// 初始化数据,第一页的数据
		curPage = 1;
		// The first load is a refresh of page 1 with key at its initial value.
		listPictureWall(curPage, Const.LISTVIEW_ACTION_REFRESH);
	}

	/**
	 * Fetches one page for the current key on a new thread and posts one message to picLvHandler:
	 * on success what is the item count and obj the list, on failure what is -1 and obj the
	 * AppException, and arg1 is always the action, so the handler knows whether to replace or
	 * append. The footer is marked as loading first, so the scroll listener ignores further
	 * scrolls while the status stays at 2.
	 */
	private void listPictureWall(final int pageIndex, final int action) {
		// 标记为正在加载
		picAdapter.setFooterViewStatus(2);
		new Thread() {
			public void run() {
				Message msg = Message.obtain();
				try {
					final List<PicItem> data = ApiClient
							.listPictureWall(appCtx, pageIndex, key);
					msg.what = data.size();
					msg.obj = data;
				} catch (final AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action;
				picLvHandler.sendMessage(msg);
			}
		}.start();
	}
	
	private QuickActionWidget mGrid;
	
	/**
	 * Index of the jump-page action in mGrid.
	 */
	private static final int QA_TIAOYE = 0;
	
	/**
	 * Opens the quick-action grid anchored to the given view.
	 */
	public void showQA(View view) {
		mGrid.show(view);
	}

	/**
	 * Removes the last entry if there is one; picLvHandler calls it first so the null placeholder
	 * from a full page does not end up in the middle of the list.
	 */
	private void removeNull() {
		if (picData.size() != 0)
			picData.remove(picData.size() - 1);
	}

	private CustomDialog skipDlg;

	private TextView pnumTx;
	
	private TextView cpageTx;
	
	/**
	 * Does nothing when no view in the activity's window has the focus.
	 */
	private void hideInput() {
		// getCurrentFocus supplies the window token that hideSoftInputFromWindow needs.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (this.getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Dismisses the popups and dialogs so none stays attached to the window of an activity being
	 * destroyed; the null checks cover an onCreate that did not reach their creation.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (popWin != null) {
			popWin.dismiss();
		}
		if (popWin2 != null) {
			popWin2.dismiss();
		}
		if (popWin3 != null) {
			popWin3.dismiss();
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		if (skipDlg != null) {
			skipDlg.dismiss();
		}
	}
}
