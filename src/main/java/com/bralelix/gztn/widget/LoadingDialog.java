/*
 * Shows a centred loading dialog whose only changeable part is its text label. The constructor
 * inflates the layout, keeps the label for setLoadText, and sets the window to sit centred over a
 * lightly dimmed background.
 */
package com.bralelix.gztn.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.bralelix.gztn.R;

public class LoadingDialog extends Dialog{

    private Context mContext;
    private LayoutInflater inflater;
    private LayoutParams lp;
    private TextView loadtext;

    @SuppressLint("InflateParams")
    public LoadingDialog(Context context) {
        super(context, R.style.custom_dialog);
        mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.loading_dialog, null);
        loadtext = (TextView)layout.findViewById(R.id.loading_txt);
        setContentView(layout);
        // The window attributes are read after setContentView, edited and written back. A
        // dimAmount of 0.3 dims what lies behind the dialog, and alpha 1 keeps the dialog itself
        // fully opaque.
        lp = this.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        //if you dont want to dim the background , set to 0
        lp.dimAmount = 0.3f;
        lp.alpha=1f;
        this.getWindow().setAttributes(lp);
    }
    
    public void setLoadText(String content) {
        this.loadtext.setText(content);
    }
}
