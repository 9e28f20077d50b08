/*
 * Drives the school and class list screens and three other paged lists against the server from
 * TestHost, checking paging, retries, pull-to-refresh, empty and failed loads, and what a row tap
 * stores and opens. Each test logs in through TestHost, builds the activity, then waits on the
 * ListView's tag, which the screens set once a load finishes; the tag values 1, 3 and 4 asserted
 * here are the ones the screens leave for those outcomes. Data counts subtract 2 from the adapter
 * count because one extra row sits before the data and one after it, so data row n is at position
 * n.
 */
package com.bralelix.gztn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.ThemeItem;
import com.bralelix.gztn.common.Const;
import com.bralelix.gztn.ui.ChildVideoSel;
import com.bralelix.gztn.ui.Comment;
import com.bralelix.gztn.ui.MyClass;
import com.bralelix.gztn.ui.PicWall;
import com.bralelix.gztn.ui.School;
import com.bralelix.gztn.ui.Theme;
import com.bralelix.gztn.ui.ThemeVideoSel;
import com.bralelix.gztn.ui.VideoMode;
import com.bralelix.gztn.ui.VideoMsg;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StandInServer;

/** The school and class lists, their paging, states and taps. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Restores the page size to 25 after every test, since tests below lower this shared static to
     * 1 and it would otherwise carry into whichever test runs next.
     */
    @After
    public void pageSize() {
        Const.PAGE_SIZE = 25;
    }

    /**
     * The footer view is looked up inside the given list, so this reads the status text of any
     * list screen that uses listview_foot_more.
     */
    private static String footer(ListView list) {
        return ((TextView) list.findViewById(R.id.listview_foot_more)).getText().toString();
    }

    @Test
    public void schoolsLoadPageByPageAndATapOpensWhatCurfuncNames() throws AppException {
        TestHost.login("admin1");
        // One school per page, so the two schools need two requests and the footer must offer more
        // after the first.
        Const.PAGE_SIZE = 1;
        School school = Robolectric.buildActivity(School.class).setup().get();
        ListView list = school.findViewById(R.id.sch_list);
        TestHost.waitFor(() -> list.getTag() != null);
        assertEquals(1, list.getAdapter().getCount() - 2);
        assertEquals("更多", footer(list));
        // Reaching the end while the server fails once must still end with the second school
        // shown; the retry is what brings the count from 1 to 2.
        TestHost.scrollToEndAfterAFailure(TestHost.server(), list);
        TestHost.waitFor(() -> list.getAdapter().getCount() - 2 == 2);
        // A further scroll finds nothing left: the tag becomes 3, the footer switches to its
        // all-loaded text and the count stays at 2.
        TestHost.scrollToEnd(list);
        TestHost.waitFor(() -> (Integer) list.getTag() == 3);
        assertEquals("已全部加载", footer(list));
        assertEquals(2, list.getAdapter().getCount() - 2);

        // Positions include the leading extra row, so position 2 is the second school; curfunc 1
        // sends the tap to Theme and curfunc 0 to MyClass, and both store the tapped school id.
        TestHost.app().setCurfunc(1);
        list.performItemClick(null, 2, 2);
        assertEquals("s2", TestHost.app().getSch_id());
        assertEquals(Theme.class.getName(), shadowOf(school).getNextStartedActivity().getComponent().getClassName());
        TestHost.app().setCurfunc(0);
        list.performItemClick(null, 1, 1);
        assertEquals("s1", TestHost.app().getSch_id());
        assertEquals(MyClass.class.getName(), shadowOf(school).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aClassTapStoresTheClassAndOpensTheCurrentFunction() throws AppException {
        TestHost.login("teacher1");
        MyClass my = Robolectric.buildActivity(MyClass.class).setup().get();
        ListView list = my.findViewById(R.id.clazz_list);
        TestHost.waitFor(() -> list.getTag() != null);
        assertEquals("已全部加载", footer(list));
        // Indexed by curfunc 0 to 4; null at 1 means a tap starts no screen for that function, yet
        // the class id must still be stored.
        Class<?>[] screens = {VideoMode.class, null, Theme.class, VideoMsg.class, PicWall.class};
        for (int func = 0; func < screens.length; func++) {
            TestHost.app().setCurfunc(func);
            list.performItemClick(null, 2, 2);
            assertEquals("c2", TestHost.app().getClass_id());
            Intent started = shadowOf(my).getNextStartedActivity();
            assertEquals(screens[func] == null ? null : screens[func].getName(),
                    started == null ? null : started.getComponent().getClassName());
        }
    }

    @Test
    public void aPageThatFailedToLoadIsAskedForAgain() throws AppException {
        TestHost.login("master1");
        StandInServer server = TestHost.server();
        // Adds a second comment to v1 so the Comment list, like the other four, holds two rows and
        // needs a second page at page size 1.
        ApiClient.postComm(TestHost.app(), "v1", "VideoInfo", "第二条评论");
        Const.PAGE_SIZE = 1;
        TestHost.app().setCurfunc(1);
        Intent comments = new Intent(TestHost.app(), Comment.class).putExtra("id", "v1").putExtra("ctype", "VideoInfo");
        Intent themeVideos = new Intent(TestHost.app(), ThemeVideoSel.class).putExtra("themeid", "t1");
        Intent childVideos = new Intent(TestHost.app(), ChildVideoSel.class).putExtra("type", "BS");
        ListView[] lists = {
            Robolectric.buildActivity(MyClass.class).setup().get().findViewById(R.id.clazz_list),
            Robolectric.buildActivity(Theme.class).setup().get().findViewById(R.id.themelist),
            Robolectric.buildActivity(Comment.class, comments).setup().get().findViewById(R.id.commlist),
            Robolectric.buildActivity(ThemeVideoSel.class, themeVideos).setup().get().findViewById(R.id.vlist),
            Robolectric.buildActivity(ChildVideoSel.class, childVideos).setup().get().findViewById(R.id.vlist)};
        // Each screen must load its first page, get past one failed request for the next page, and
        // then show two rows.
        for (ListView list : lists) {
            TestHost.waitFor(() -> list.getTag() != null);
            TestHost.scrollToEndAfterAFailure(server, list);
            TestHost.waitFor(() -> list.getAdapter().getCount() - 2 == 2);
        }
    }

    @Test
    public void aRowThatMovesToTheNextPageIsNotShownTwice() throws AppException {
        TestHost.login("teacher1");
        TestHost.app().setCurfunc(1);
        Const.PAGE_SIZE = 1;
        Theme theme = Robolectric.buildActivity(Theme.class).setup().get();
        ListView list = theme.findViewById(R.id.themelist);
        TestHost.waitFor(() -> list.getTag() != null);
        // Posted after the first page is shown, so the row already displayed belongs to page 2
        // when the list scrolls; the tag 1 and a count still at 1 show it is not added a second
        // time.
        ApiClient.postTheme(TestHost.app(), Const.THEME_ADD, "SPZL", "4", "新主题", "新描述", null);
        TestHost.scrollToEnd(list);
        TestHost.waitFor(() -> (Integer) list.getTag() == 1);
        assertEquals(1, list.getAdapter().getCount() - 2);
    }

    @Test
    public void pullingTheListDownReloadsIt() throws AppException {
        TestHost.login("teacher1");
        TestHost.app().setCurfunc(2);
        Theme theme = Robolectric.buildActivity(Theme.class).setup().get();
        ListView list = theme.findViewById(R.id.themelist);
        TestHost.waitFor(() -> list.getTag() != null);
        assertEquals(1, list.getAdapter().getCount() - 2);
        ApiClient.postTheme(TestHost.app(), Const.THEME_ADD, "SPZY", "4", "新主题", "新描述", null);
        // A drag at x 100 from y 10 down to y 300 and a release there, 290 pixels downward, is the
        // pull gesture that makes the list reload.
        for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], 100, touch[1], 0));
        }
        TestHost.waitFor(() -> list.getAdapter().getCount() - 2 == 2);
        // The new theme is the first data row and the count is 2, not 3, so the reload replaced
        // the rows instead of appending to them.
        assertEquals("新主题", ((ThemeItem) list.getItemAtPosition(1)).getName());
    }

    @Test
    public void anEmptyListAndAFailedOneSaySo() throws AppException {
        TestHost.login("admin1");
        // School s9 has no classes, so the load ends with tag 4 and the empty-list footer text.
        TestHost.app().setSch_id("s9");
        MyClass empty = Robolectric.buildActivity(MyClass.class).setup().get();
        ListView list = empty.findViewById(R.id.clazz_list);
        TestHost.waitFor(() -> list.getTag() != null);
        assertEquals(4, list.getTag());
        assertEquals("暂无数据", footer(list));

        // With the server set down, the same screen shows the 503 status in a toast and also ends
        // with tag 4, so tag 4 covers both an empty and a failed load.
        TestHost.server().setting("down", "1");
        MyClass failed = Robolectric.buildActivity(MyClass.class).setup().get();
        ListView list2 = failed.findViewById(R.id.clazz_list);
        TestHost.waitFor(() -> list2.getTag() != null);
        assertEquals("服务器错误，状态码：503", ShadowToast.getTextOfLatestToast());
        assertEquals(4, list2.getTag());
    }
}
