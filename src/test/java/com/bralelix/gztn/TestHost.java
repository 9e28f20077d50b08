/*
 * Static helpers the Robolectric tests share: logging in through ApiClient, pumping the main
 * looper until a condition holds, following a started Intent to the next screen, and simulating
 * typing, scrolls and popup taps. Helpers that trigger work idle the main looper afterwards, and
 * waitFor also sleeps between rounds so the app's background threads get time to post back.
 */
package com.bralelix.gztn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import stub.StandInServer;

/** What the tests share: the stand-in server, waiting for the app's threads, and moving between screens. */
public final class TestHost {
    private TestHost() {
    }

    public static StandInServer server() {
        try {
            // Every call goes through StandInServer.start(); a failure there becomes an
            // IllegalStateException, so callers need not declare it.
            return StandInServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // 500 rounds of idle plus a 20 ms sleep make up the ten seconds. The condition is tested
        // right after idling, so work posted by a finished thread is seen in the same round.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The last toast text goes into the message, showing what the screen reported when the
        // wait ran out.
        fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    public static AppContext app() {
        return (AppContext) RuntimeEnvironment.getApplication();
    }

    /** Waits for the screen that from starts next, checks its class and opens it as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        // A one-slot array lets the lambda store the Intent. getNextStartedActivity consumes it,
        // so it is read once and that same Intent builds the screen.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, started[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * The host's part for ActivityGroup screens: Robolectric can't answer the SDK sandbox check
     * that the framework makes when it starts an embedded screen, so that check is switched off.
     */
    public static void hostEmbeddedScreens() {
        // The current flags object is wrapped rather than dropped, so every other flag keeps its
        // value and only the sandbox flag is forced off. Call this before building a screen that
        // embeds others.
        FeatureFlags flags = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
        FakeFeatureFlagsImpl off = new FakeFeatureFlagsImpl(flags);
        off.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", off);
    }

    /** Types into a field of a screen, which takes the focus as it does under a user's finger. */
    public static void type(Activity screen, int field, String text) {
        EditText edit = screen.findViewById(field);
        // Focus is set before the text, so code that reads the current focus sees this field.
        shadowOf(screen).setCurrentFocus(edit);
        edit.setText(text);
    }

    /** Scrolls a list to its end and lets it settle, as a user's fling does. */
    public static void scrollToEnd(AbsListView list) {
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // No fling happens here, so the list's own scroll listener is called with the idle state
        // directly; a list without a listener fails with a null pointer.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Scrolls to the end while the server is down, then once more when it is back, as a user retries. */
    public static void scrollToEndAfterAFailure(StandInServer server, AbsListView list) {
        server.setting("down", "1");
        // The toast count is taken before scrolling, so the wait ends on the toast from the failed
        // load and not on an older one.
        int toasts = ShadowToast.shownToastCount();
        scrollToEnd(list);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        server.setting("down", "0");
        scrollToEnd(list);
    }

    /** Clicks a button of the popup window shown last. */
    public static void popup(int button) {
        PopupWindow win = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(win);
        win.getContentView().findViewById(button).performClick();
    }

    /** Opens the quick action bar through the view that names showQA, and taps its first action. */
    public static void quickAction(Activity screen, View showQA) throws Exception {
        // getMethod finds only public methods, so the screen must declare a public showQA(View).
        // The bar's content view is taken as a ViewGroup whose first child is the first action.
        screen.getClass().getMethod("showQA", View.class).invoke(screen, showQA);
        PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) bar.getContentView()).getChildAt(0).performClick();
    }

    /** Logs in as Login does after its checks: the user, its school, and for a student its class. */
    public static User login(String account) throws AppException {
        AppContext ctx = app();
        server();
        User user = ApiClient.userLogin(ctx, account, "123456", "serial", null);
        assertNotNull(user.getId());
        ctx.setLoginUser(user);
        ctx.setSch_id(user.getSch_id());
        // Class c1 is set for every account, not only students; tests that need another class set
        // it after logging in.
        ctx.setClass_id("c1");
        return user;
    }
}
