/*
 * List view with a pull-down header driven by four states. Touch moves work out how much of the
 * header shows and whether a release should refresh. Releasing in the right state calls the
 * listener, and onRefreshComplete hides the header again. The top-of-list test reads
 * firstItemIndex, which changes only when the owner forwards onScroll.
 */
package com.bralelix.gztn.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralelix.gztn.R;

/**
 * 下拉刷新列表：头部 pull_to_refresh_head 位于第 0 行。拉过头部高度后松开即刷新，
 * 调用方在数据到达后调用 onRefreshComplete。使用方会接管滚动监听，需把 onScroll 与
 * onScrollStateChanged 转给本类。
 */
public class PullToRefreshListView extends ListView {

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	// 手指移动距离与头部移动距离之比
	private static final int RATIO = 2;

	public interface OnRefreshListener {
		void onRefresh();
	}

	private View head;
	private View arrow;
	private ProgressBar progress;
	private TextView tips;
	private TextView lastUpdated;
	private int headHeight;

	private int state = DONE;
	private int firstItemIndex;
	private boolean recording;
	private int startY;
	private OnRefreshListener refreshListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		head = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_head, null);
		arrow = head.findViewById(R.id.head_arrowImageView);
		progress = (ProgressBar) head.findViewById(R.id.head_progressBar);
		tips = (TextView) head.findViewById(R.id.head_tipsTextView);
		lastUpdated = (TextView) head.findViewById(R.id.head_lastUpdatedTextView);
		// Measured with unspecified specs before layout, so its natural height is known for hiding
		// the header and for the refresh threshold.
		head.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = head.getMeasuredHeight();
		// The header is not selectable, so tapping it gives no item click.
		addHeaderView(head, null, false);
		updateHead(0);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisibleItem;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Recording starts only when the first visible row is the header, that is, when the
			// list is at its top.
			if (firstItemIndex == 0) {
				recording = true;
				startY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that reaches the top partway through starts recording from where the finger
			// is at that moment.
			if (!recording && firstItemIndex == 0) {
				recording = true;
				startY = y;
			}
			if (recording && state != REFRESHING) {
				// Integer division halves the drag. With headHeight 100, a 250px pull gives 125,
				// which is RELEASE_TO_REFRESH; 100px gives 50, which is PULL_TO_REFRESH; an upward
				// drag gives DONE.
				int offset = (y - startY) / RATIO;
				state = offset >= headHeight ? RELEASE_TO_REFRESH : offset > 0 ? PULL_TO_REFRESH : DONE;
				updateHead(offset);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			recording = false;
			// Only a release past the threshold refreshes, and the header then stays fully shown
			// until onRefreshComplete. A short pull snaps back, and REFRESHING is left as it is.
			if (state == RELEASE_TO_REFRESH) {
				state = REFRESHING;
				updateHead(headHeight);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				state = DONE;
				updateHead(0);
			}
			break;
		}
		// Events always reach ListView as well, so normal scrolling goes on alongside the header.
		return super.onTouchEvent(event);
	}

	/**
	 * Ends a refresh: the header hides again and shows when the list was last updated.
	 */
	public void onRefreshComplete(String update) {
		lastUpdated.setText(update);
		state = DONE;
		updateHead(0);
	}

	private void updateHead(int offset) {
		// Top padding runs from -headHeight, fully hidden, to 0, fully shown. The offset is
		// clamped so that a longer pull does not push the header further down.
		head.setPadding(0, Math.max(0, Math.min(offset, headHeight)) - headHeight, 0, 0);
		progress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		arrow.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		switch (state) {
		case RELEASE_TO_REFRESH:
			tips.setText(R.string.pull_to_refresh_release_label);
			break;
		case REFRESHING:
			tips.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		default:
			tips.setText(R.string.pull_to_refresh_pull_label);
			break;
		}
	}
}
