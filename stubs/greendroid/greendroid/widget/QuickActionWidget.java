/*
 * Stand-in for GreenDroid's QuickActionWidget, which no package registry serves: a popup of
 * quick actions that reports the position of the one tapped. Only the members the app calls.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class QuickActionWidget extends PopupWindow {

    public interface OnQuickActionClickListener {
        void onQuickActionClicked(QuickActionWidget widget, int position);
    }

    private final Context context;
    private final List<MyQuickAction> actions = new ArrayList<MyQuickAction>();
    private OnQuickActionClickListener listener;

    public QuickActionWidget(Context context) {
        super(context);
        this.context = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0xFF333333));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void addQuickAction(MyQuickAction action) {
        actions.add(action);
    }

    public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
        this.listener = listener;
    }

    /** Shows the actions in a row below the anchor. */
    public void show(View anchor) {
        // In this stub the popup is a plain row dropped right below the anchor, with none of the
        // arrow, animation or screen-space placement that GreenDroid's QuickActionWidget uses.
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < actions.size(); i++) {
            final int position = i;
            MyQuickAction action = actions.get(i);
            TextView item = new TextView(context);
            item.setText(action.getTitle());
            item.setTextColor(0xFFFFFFFF);
            item.setCompoundDrawablesWithIntrinsicBounds(null, action.getDrawable(), null, null);
            item.setPadding(16, 16, 16, 16);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onQuickActionClicked(QuickActionWidget.this, position);
                    }
                }
            });
            row.addView(item);
        }
        setContentView(row);
        showAsDropDown(anchor);
    }
}
