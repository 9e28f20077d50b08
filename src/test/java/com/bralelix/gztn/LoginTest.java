/*
 * Types credentials into the Login screen and clicks its button, then checks which screen opens
 * and what AppContext, AppConfig and ContextUtil keep afterwards. A new Login activity is built
 * before every test, after TestHost.server(), so the server is running before any request.
 * Failures are judged by the latest toast and by Login starting no other screen.
 */
package com.bralelix.gztn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.common.ContextUtil;
import com.bralelix.gztn.ui.Login;
import com.bralelix.gztn.ui.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Login checks, the server's answer, and what a login remembers. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Login login;

    @Before
    public void open() {
        TestHost.server();
        login = Robolectric.buildActivity(Login.class).setup().get();
    }

    /**
     * Only fills the fields and clicks; callers wait for the outcome themselves, since the answer
     * comes later.
     */
    private void logIn(String account, String pwd) {
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.pwd)).setText(pwd);
        login.findViewById(R.id.logbtn).performClick();
    }

    @Test
    public void aStudentLogsInWithItsClassAndIsRemembered() throws Exception {
        // A student's login carries its school and class, and remembering saves the flag and the
        // account so a later start can log in by itself.
        logIn("student1", "123456");
        TestHost.next(login, Main.class);
        AppContext app = TestHost.app();
        assertEquals(1, app.getLoginUser().getYxbz());
        assertEquals("s1", app.getSch_id());
        assertEquals("c1", app.getClass_id());
        assertEquals("1", new AppConfig(app).get().getProperty("remember"));
        assertEquals("student1", new AppConfig(app).get().getProperty("account"));
        // The verify key from the login answer is the one ContextUtil now holds for the next
        // login.
        assertEquals(app.getLoginUser().getVerify(), ContextUtil.getVerify());
    }

    @Test
    public void aPasswordIsSentAsTypedWhateverItsCharacters() throws Exception {
        // The password is changed to one with &, + and spaces, characters that carry meaning in
        // form encoding, and logging in with it must still reach Main.
        TestHost.login("teacher1");
        assertTrue(ApiClient.changePwd(TestHost.app(), "123456", "12&34+5 6"));
        logIn("teacher1", "12&34+5 6");
        TestHost.next(login, Main.class);
    }

    @Test
    public void theSavedVerifyKeyIsSentWithTheNextLogin() throws Exception {
        // A key saved before the login is sent with it; the server rejects this one as another
        // device, so Login starts nothing.
        ContextUtil.saveVerify("not-this-phone");
        logIn("teacher1", "123456");
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("设备验证失败！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aStudentWhoseSchoolListsNoClassIsToldSo() {
        logIn("student2", "123456");
        TestHost.waitFor(() -> "应用程序运行时错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        logIn("teacher1", "654321");
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户名或密码错误！", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aBlankFieldIsRefusedBeforeAnyRequest() {
        // A single space counts as blank: the toast is already there right after the click with no
        // wait, and no user has been set.
        logIn("teacher1", " ");
        assertEquals("请填写完整登录信息！", ShadowToast.getTextOfLatestToast());
        assertNull(TestHost.app().getLoginUser());
    }
}
