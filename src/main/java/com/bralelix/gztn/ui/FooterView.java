/*
 * Footer for a grid that inflates gridview_footer into itself and drives the bar's visibility,
 * spinner and text from a single status number.
 */
package com.bralelix.gztn.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralelix.gztn.R;

/**
 * 网格底部栏：0 隐藏，1 可加载更多，2 加载中
 */
public class FooterView extends LinearLayout {
	private View layout;
	private ProgressBar loading;
	private TextView text;
	private int status;

	public FooterView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.gridview_footer, this);
		layout = findViewById(R.id.foot_view_layout);
		loading = (ProgressBar) findViewById(R.id.footer_loading);
		text = (TextView) findViewById(R.id.footview_text);
		// The initial status 1 shows the text without a spinner.
		setStatus(1);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
		// Values other than 0 and 2 look exactly like 1, though getStatus still returns them as
		// given.
		layout.setVisibility(status == 0 ? View.GONE : View.VISIBLE);
		loading.setVisibility(status == 2 ? View.VISIBLE : View.GONE);
		text.setText(status == 2 ? R.string.load_ing : R.string.load_more);
	}
}
