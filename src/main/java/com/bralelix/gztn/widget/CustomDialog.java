/*
 * Builds a styled modal dialog with an optional title, message, extra content view and either one
 * or two buttons. The Builder creates its CustomDialog up front, and its setters only record
 * values. create() inflates the layout, fixes the window width, and shows or hides each part
 * depending on which values were set. Every create() call works on that same dialog instance and
 * replaces its content view.
 */
package com.bralelix.gztn.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralelix.gztn.R;
import com.bralelix.gztn.common.DensityUtil;

public class CustomDialog extends Dialog {

	/**
	 * Width handed to DensityUtil.dip2px in create() to size the dialog window; the height is left
	 * to wrap the content.
	 */
	private static final int DLG_W = 285;
	
	public CustomDialog(Context context) {
		super(context, R.style.custom_dialog);
	}

	public static class Builder {
		private CustomDialog dlg;
		private View content;
		private String title;
		private String msg;
		private String posText;
		private String negText;

		private View.OnClickListener posClickListener;
		private View.OnClickListener negClickListener;

		private LayoutInflater mInflater;

		public Builder(Context context) {
			dlg = new CustomDialog(context);
			mInflater = LayoutInflater.from(context);
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String msg) {
			this.msg = msg;
			return this;
		}

		public Builder setContent(View view) {
			this.content = view;
			return this;
		}

		/**
		 * A button counts as present only through its listener, so text given here with a null
		 * listener is never shown by create().
		 */
		public Builder setPositiveButton(String btnname,
				View.OnClickListener onclick) {
			this.posText = btnname;
			this.posClickListener = onclick;
			return this;
		}

		public Builder setNegtiveButton(String btnname,
				View.OnClickListener onclick) {
			this.negText = btnname;
			this.negClickListener = onclick;
			return this;
		}

		@SuppressLint("InflateParams")
		public CustomDialog create() {
			View view = mInflater.inflate(R.layout.custom_dlg, null);
			dlg.setContentView(view);

			Window win = dlg.getWindow();
			LayoutParams lp = win.getAttributes();
			// The window width is fixed rather than full-screen, so long messages wrap inside this
			// width.
			lp.width = DensityUtil.dip2px(dlg.getContext(), DLG_W);
			lp.height = LayoutParams.WRAP_CONTENT;
			win.setAttributes(lp);

			TextView tvtitle = (TextView) view.findViewById(R.id.title);
			TextView tvmsg = (TextView) view.findViewById(R.id.msg);
			LinearLayout container = (LinearLayout) view.findViewById(R.id.content);
			LinearLayout footbar = (LinearLayout) view.findViewById(R.id.footbar);

			Button btnpos = (Button) view.findViewById(R.id.pos);
			Button btnneg = (Button) view.findViewById(R.id.neg);
			Button btn = (Button) view.findViewById(R.id.btn);

			// Only null hides the title or message view; an empty string keeps the view visible
			// with no text.
			if (title == null) {
				tvtitle.setVisibility(View.GONE);
			} else {
				tvtitle.setText(title);
			}

			if (msg == null) {
				tvmsg.setVisibility(View.GONE);
			} else {
				tvmsg.setText(msg);
			}

			// The two-button footbar is used only when both listeners are set. Otherwise the
			// single button takes the positive text and listener if that listener is set, else the
			// negative pair. For example, after only setNegtiveButton, btn shows negText. With
			// neither listener set, btn gets a null listener and null text.
			if (posClickListener != null && negClickListener != null) { // 两个按钮
				btn.setVisibility(View.GONE);
				btnpos.setOnClickListener(posClickListener);
				btnpos.setText(posText);
				btnneg.setOnClickListener(negClickListener);
				btnneg.setText(negText);
			} else { // 只有一个按钮
				footbar.setVisibility(View.GONE);
				if (posClickListener == null) {
					btn.setOnClickListener(negClickListener);
					btn.setText(negText);
				} else {
					btn.setOnClickListener(posClickListener);
					btn.setText(posText);
				}
			}

			// Extra content is added to the container and fills it; a content view that an earlier
			// create() placed is first taken from its old container.
			if (content != null) {
				if (content.getParent() != null)
					((ViewGroup) content.getParent()).removeView(content);
				container.addView(content, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}

			return dlg;
		}
	}
}
