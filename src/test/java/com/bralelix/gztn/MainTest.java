/*
 * Logs in as each role, opens Main and taps its grid tiles in order to check which screen each
 * tile starts and which function number it stores. openMain waits for the grid's adapter because
 * the tiles appear only after Main has loaded them. A student, who already has a class, goes
 * straight to the function screens, a teacher goes through MyClass and an admin through School,
 * which then use the stored function. The last test checks that confirming the Back dialog closes
 * every open screen.
 */
package com.bralelix.gztn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.GridView;

import com.bralelix.gztn.ui.ChildSpace;
import com.bralelix.gztn.ui.Login;
import com.bralelix.gztn.ui.Main;
import com.bralelix.gztn.ui.MyClass;
import com.bralelix.gztn.ui.PicWall;
import com.bralelix.gztn.ui.School;
import com.bralelix.gztn.ui.SysManager;
import com.bralelix.gztn.ui.Theme;
import com.bralelix.gztn.ui.VideoMode;
import com.bralelix.gztn.ui.VideoMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Main's eight tiles by role, and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private Main openMain(String account) throws AppException {
        TestHost.login(account);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        GridView grid = main.findViewById(R.id.grid);
        TestHost.waitFor(() -> grid.getAdapter() != null);
        return main;
    }

    /**
     * Tile i is clicked with position and id both i; a null entry expects the not-yet-open toast
     * instead of a started screen. Only tiles 0 to 4 store their index as curfunc, so later tiles
     * are not checked for it.
     */
    private void assertTiles(String account, Class<?>... screens) throws AppException {
        Main main = openMain(account);
        GridView grid = main.findViewById(R.id.grid);
        for (int i = 0; i < screens.length; i++) {
            grid.performItemClick(null, i, i);
            Intent started = shadowOf(main).getNextStartedActivity();
            if (screens[i] == null) {
                assertEquals("改功能暂未开放", ShadowToast.getTextOfLatestToast());
            } else {
                assertEquals(account + " tile " + i, screens[i].getName(), started.getComponent().getClassName());
            }
            if (i <= 4) assertEquals(i, TestHost.app().getCurfunc());
        }
    }

    @Test
    public void aStudentGoesStraightToItsClass() throws AppException {
        assertTiles("student1", VideoMode.class, Theme.class, Theme.class, VideoMsg.class, PicWall.class,
                ChildSpace.class, null, SysManager.class);
    }

    @Test
    public void aTeacherPicksAClassFirst() throws AppException {
        // Tile 1 is the only function a teacher opens directly; the others need a class first.
        assertTiles("teacher1", MyClass.class, Theme.class, MyClass.class, MyClass.class, MyClass.class,
                ChildSpace.class, null, SysManager.class);
    }

    @Test
    public void anAdminPicksASchoolFirst() throws AppException {
        // Only the first six tiles are tried for an admin, and the function name the app holds
        // after those clicks is checked as well.
        assertTiles("admin1", School.class, School.class, School.class, School.class, School.class,
                ChildSpace.class);
        assertEquals("视频留言", TestHost.app().getFuncname());
    }

    @Test
    public void backAsksAndItsConfirmClosesTheAppsScreens() throws AppException {
        // Login is built first so a second screen is open; the confirm button must finish it along
        // with Main.
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        Main main = openMain("teacher1");
        // onKeyDown returns true, so Back is consumed and Main stays open until the dialog is
        // answered.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.pos).performClick();
        assertTrue(main.isFinishing());
        assertTrue(login.isFinishing());
    }
}
