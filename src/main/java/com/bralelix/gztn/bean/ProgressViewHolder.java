/*
 * Plain holder with public fields for an image view, a progress bar and a text view; it has no
 * logic.
 */
package com.bralelix.gztn.bean;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressViewHolder {
    public ImageView   img;
    public ProgressBar pbar;
    public TextView    fsize;
}
