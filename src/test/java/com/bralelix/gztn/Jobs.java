package com.bralelix.gztn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stub.StandInServer;

/** What the tests share: the stand-in server, waiting for the app's threads, and moving between screens. */
public final class Jobs {
    private Jobs() {
    }

    public static StandInServer server() {
        try {
            return StandInServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }

    public static AppContext app() {
        return (AppContext) RuntimeEnvironment.getApplication();
    }

    /** Waits for the screen that from starts next, checks its class and opens it as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    /** Logs in as Login does after its checks: the user, its school, and for a student its class. */
    public static User login(String account) throws AppException {
        AppContext ctx = app();
        server();
        User user = ApiClient.userLogin(ctx, account, "123456", "serial", null);
        assertNotNull(user.getId());
        ctx.setUser(user);
        ctx.setSch_id(user.getSch_id());
        ctx.setClass_id("c1");
        return user;
    }
}
