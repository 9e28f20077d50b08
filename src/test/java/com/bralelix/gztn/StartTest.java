/*
 * Starts from Welcome and checks each way out of it: to Login, to Main through a remembered
 * account, an update download, and stopping with a toast when there is no network or the login
 * cannot complete. Remembered logins are set up by writing AppConfig properties before Welcome is
 * built. Two tests call parsing and transfer code directly: AppVer's version code, and the
 * progress a download and a CountingOutputStream report through a Handler on the main looper.
 */
package com.bralelix.gztn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.AppVer;
import com.bralelix.gztn.common.FileUtil;
import com.bralelix.gztn.transfer.CountingOutputStream;
import com.bralelix.gztn.transfer.MyProgressListener;
import com.bralelix.gztn.ui.Login;
import com.bralelix.gztn.ui.Main;
import com.bralelix.gztn.ui.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/** The splash, the version check, then Login, auto-login or the update. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void welcomeChecksTheVersionAndOpensLogin() {
        TestHost.server();
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        Login login = TestHost.next(welcome, Login.class);
        assertEquals(R.id.logbtn, login.findViewById(R.id.logbtn).getId());
    }

    /**
     * Saves the account, password 123456 and remember=1 before Welcome is built, which is what
     * makes Welcome log in without showing Login.
     */
    private static Welcome startRemembering(String account) {
        TestHost.server();
        Properties p = new Properties();
        p.put("account", account);
        p.put("password", "123456");
        p.put("remember", "1");
        new AppConfig(TestHost.app()).set(p);
        return Robolectric.buildActivity(Welcome.class).setup().get();
    }

    @Test
    public void aRememberedAccountLogsInByItself() {
        Welcome welcome = startRemembering("teacher1");
        TestHost.next(welcome, Main.class);
        // teacher1's user id and school come from that automatic login.
        assertEquals("u2", TestHost.app().getLoginUser().getId());
        assertEquals("s1", TestHost.app().getSch_id());
    }

    @Test
    public void aRememberedStudentWhoseSchoolListsNoClassIsToldSo() {
        // For student2 the generic runtime error toast shows and nothing is started, as on the
        // Login screen.
        Welcome welcome = startRemembering("student2");
        TestHost.waitFor(() -> "应用程序运行时错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void anotherVersionDownloadsTheUpdateAndInstallsNoUnsignedPackage() {
        // The server announces 1.1, 11 once the dot is dropped, against the app's 10, so Welcome
        // fetches the update.
        TestHost.server().setting("appver", "1.1");
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        TestHost.waitFor(() -> "下载应用程序失败！".equals(ShadowToast.getTextOfLatestToast()));
        // The download completes, with full progress and the file's formatted size in the dialog,
        // yet the package is not installed: the dialog closes, the failure toast shows and no
        // screen starts.
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertFalse(dlg.isShowing());
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/gztn.apk");
        assertEquals(FileUtil.getFormatSize(apk.length()), ((TextView) dlg.findViewById(R.id.fsize)).getText().toString());
        assertEquals(100, ((ProgressBar) dlg.findViewById(R.id.progress)).getProgress());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void aTransferCountsEachByteOnce() throws Exception {
        TestHost.server();
        List<Integer> progress = new ArrayList<>();
        // Collects every progress value posted with UPDATE_PROGRESS; the messages are handled only
        // when the main looper is idled below.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MyProgressListener.UPDATE_PROGRESS) progress.add(msg.arg1);
            }
        };
        File file = new File(TestHost.app().getCacheDir(), "update");
        ApiClient.downloadFile("http://download.example/app/latest", handler, new InterruptFlag(), file);
        MyProgressListener upload = new MyProgressListener(handler, 0, null);
        // Ten bytes written against a total of ten report 100; counting each byte twice would
        // reach 200, which the maximum would catch.
        upload.setTotal(10);
        new CountingOutputStream(new ByteArrayOutputStream(), upload).write(new byte[10]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, (int) Collections.max(progress));
    }

    @Test
    public void noNetworkSaysSoAndGoesNoFurther() {
        ConnectivityManager cm = (ConnectivityManager) TestHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("无可用网络，应用终止！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void theAnnouncedVersionIsComparedWithoutItsDots() throws AppException {
        // Dots are dropped before reading the number: 1.0 gives 10 and 1.2.3 gives 123, on the
        // same scale as the app's own code of 10.
        assertEquals(10, AppVer.parse("{\"Success\":\"true\",\"SerData\":\"1.0\"}").getVersionCode());
        assertEquals(123, AppVer.parse("{\"Success\":\"true\",\"SerData\":\"1.2.3\"}").getVersionCode());
        assertEquals(10, TestHost.app().getVersionCode());
        try {
            // A version with a letter is refused with an AppException, whose toast is the generic
            // runtime error.
            AppVer.parse("{\"Success\":\"true\",\"SerData\":\"v1\"}");
            throw new AssertionError("parsed");
        } catch (AppException e) {
            e.makeToast(TestHost.app());
            assertEquals("应用程序运行时错误", ShadowToast.getTextOfLatestToast());
        }
    }
}
