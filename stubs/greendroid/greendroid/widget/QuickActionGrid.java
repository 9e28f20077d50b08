/*
 * Stand-in for GreenDroid's QuickActionGrid (see QuickActionWidget): the app's only quick action
 * widget, shown as a row of actions.
 */
package greendroid.widget;

import android.content.Context;

/**
 * Adds nothing to QuickActionWidget here, so its actions appear in the single row that show
 * builds, whereas GreenDroid's QuickActionGrid lays them out in a grid.
 */
public class QuickActionGrid extends QuickActionWidget {

    public QuickActionGrid(Context context) {
        super(context);
    }
}
