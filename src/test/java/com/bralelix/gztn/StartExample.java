/*
 * Starts the server, launches Welcome and follows it to Login, printing each screen that opens
 * instead of asserting. With no account property it stops at Login; otherwise it types the account
 * and password properties and clicks log in. It then waits until Login either finishes, which is
 * taken as having started Main, or shows a toast, whose text it prints.
 */
package com.bralelix.gztn;

import android.app.Activity;
import android.widget.EditText;

import com.bralelix.gztn.ui.Login;
import com.bralelix.gztn.ui.Main;
import com.bralelix.gztn.ui.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of a start, run by the README's start command: starts the stand-in server, launches
 * Welcome and, with -Daccount and -Dpassword, logs in on the Login screen, saying which screen opened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        TestHost.server();
        Activity screen = Robolectric.buildActivity(Welcome.class).setup().get();
        System.out.println("opened: " + screen.getClass().getSimpleName());
        Login login = TestHost.next(screen, Login.class);
        System.out.println("opened: Login");
        String account = System.getProperty("account");
        if (account == null) return;
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.pwd)).setText(System.getProperty("password", ""));
        login.findViewById(R.id.logbtn).performClick();
        // A refused login leaves Login open with a toast, so finishing is what tells success from
        // failure below.
        TestHost.waitFor(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        if (login.isFinishing()) {
            TestHost.next(login, Main.class);
            System.out.println("opened: Main, as " + account);
        } else {
            System.out.println("Login says: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
