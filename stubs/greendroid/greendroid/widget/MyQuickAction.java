/*
 * Stand-in for a GreenDroid quick action (see QuickActionWidget): an icon and a title taken from
 * the app's resources.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class MyQuickAction {

    private final Drawable drawable;
    private final CharSequence title;

    public MyQuickAction(Context context, int drawableId, int titleId) {
        drawable = context.getResources().getDrawable(drawableId);
        title = context.getResources().getText(titleId);
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public CharSequence getTitle() {
        return title;
    }
}
