/*
 * Drives the SysManager screen under Robolectric after a teacher login, with two cache files
 * planted before the screen is built so that its measuring starts from known bytes. Each test
 * presses a button on the built screen, then reads the result back through toasts, the dialog,
 * AppConfig or a fresh ApiClient login against the server.
 */
package com.bralelix.gztn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.common.FileUtil;
import com.bralelix.gztn.ui.About;
import com.bralelix.gztn.ui.SysManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Logout, password change, the cache, About. */
@RunWith(RobolectricTestRunner.class)
public class SysManagerTest {
    private SysManager sys;

    @Before
    public void open() throws Exception {
        // Login and the files must come before the screen is built, because the size test only
        // waits for the label and never asks for a measure. 1500 bytes plus 600 bytes in a
        // subfolder give 2100 bytes over two files, so the walk has to descend into sub.
        TestHost.login("teacher1");
        Files.write(new File(TestHost.app().getCacheDir(), "v1").toPath(), new byte[1500]);
        File dir = new File(TestHost.app().getCacheDir(), "sub");
        dir.mkdirs();
        Files.write(new File(dir, "p1").toPath(), new byte[600]);
        sys = Robolectric.buildActivity(SysManager.class).setup().get();
    }

    @Test
    public void logoutForgetsTheAccountAndClosesTheApp() {
        // Remember is set to 1 first, so reading 0 afterwards shows that the logout wrote it and
        // that it is not a default.
        new AppConfig(sys).set("remember", "1");
        sys.findViewById(R.id.b_logout).performClick();
        assertEquals("0", new AppConfig(sys).get().getProperty("remember"));
        assertTrue(sys.isFinishing());
    }

    /**
     * Fills all three password fields and presses the dialog's positive button; the same dialog is
     * reused across calls, so each call overwrites what the last one typed.
     */
    private void submit(Dialog dlg, String old, String pwd, String conf) {
        ((EditText) dlg.findViewById(R.id.oldpwd)).setText(old);
        ((EditText) dlg.findViewById(R.id.newpwd)).setText(pwd);
        ((EditText) dlg.findViewById(R.id.pwdconf)).setText(conf);
        dlg.findViewById(R.id.pos).performClick();
    }

    @Test
    public void thePasswordChangesAfterItsChecks() throws AppException {
        sys.findViewById(R.id.b_cpwd).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        // The empty fields are tried in order: old, then new, then confirmation. Each check must
        // leave the dialog open for the next submit.
        submit(dlg, "", "", "");
        assertEquals("请填写原密码！", ShadowToast.getTextOfLatestToast());
        submit(dlg, "123456", "", "");
        assertEquals("请填写新密码！", ShadowToast.getTextOfLatestToast());
        submit(dlg, "123456", "abcdef", "");
        assertEquals("请确认新密码！", ShadowToast.getTextOfLatestToast());
        submit(dlg, "123456", "abcdef", "abcdeg");
        assertEquals("两次密码不一致！", ShadowToast.getTextOfLatestToast());
        assertTrue(dlg.isShowing());
        submit(dlg, "123456", "abcdef", "abcdef");
        TestHost.waitFor(() -> "修改密码成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The server is asked directly: the old password must now fail and the new one succeed.
        assertFalse(ApiClient.userLogin(TestHost.app(), "teacher1", "123456", "serial", null).isSuccess());
        assertTrue(ApiClient.userLogin(TestHost.app(), "teacher1", "abcdef", "serial", null).isSuccess());
    }

    @Test
    public void aWrongOldPasswordChangesNothing() throws AppException {
        sys.findViewById(R.id.b_cpwd).performClick();
        submit(ShadowDialog.getLatestDialog(), "000000", "abcdef", "abcdef");
        TestHost.waitFor(() -> "修改密码失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ApiClient.userLogin(TestHost.app(), "teacher1", "123456", "serial", null).isSuccess());
    }

    @Test
    public void theCacheIsMeasuredAndCleaned() {
        TextView size = sys.findViewById(R.id.cache_size);
        // The expected text comes from getFormatSize(2100), which the last assertion pins to
        // 2.05KB, since 2100 / 1024 ≈ 2.05.
        TestHost.waitFor(() -> FileUtil.getFormatSize(2100).equals(size.getText().toString()));
        sys.findViewById(R.id.b_cache).performClick();
        TestHost.waitFor(() -> "0B".equals(size.getText().toString()));
        // Cleaning counts both planted files, the top one and the one in sub.
        assertEquals("共清除2个缓存文件!", ShadowToast.getTextOfLatestToast());
        assertEquals("2.05KB", FileUtil.getFormatSize(2100));
    }

    @Test
    public void aboutShowsTheVersionName() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("版本号 : 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }
}
