/*
 * Runs the class, live and child video screens, the player and the preview loader against the
 * server after a login. List screens count as loaded once their tag is set, and VideoMode embeds
 * its screens, so it needs the sandbox flag off. Several tests set the server down or switch the
 * class id partway through to reach the failure and empty cases. The last two tests exercise
 * BitmapManager and PlayLink on their own.
 */
package com.bralelix.gztn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bralelix.gztn.bean.ChildVideoItem;
import com.bralelix.gztn.bean.PlayLink;
import com.bralelix.gztn.bean.VideoItem;
import com.bralelix.gztn.common.BitmapManager;
import com.bralelix.gztn.common.FileUtil;
import com.bralelix.gztn.ui.ChildSpace;
import com.bralelix.gztn.ui.ChildVideoSel;
import com.bralelix.gztn.ui.Comment;
import com.bralelix.gztn.ui.CommPost;
import com.bralelix.gztn.ui.RtVideoSel;
import com.bralelix.gztn.ui.VideoMode;
import com.bralelix.gztn.ui.VideoPlayer;
import com.bralelix.gztn.ui.VideoSel;

import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Class and live video, the player, and the child space. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * Finds the list and waits until its tag is set, the sign that its first page has loaded.
     */
    private static ListView loaded(android.app.Activity screen, int id) {
        ListView list = screen.findViewById(id);
        TestHost.waitFor(() -> list.getTag() != null);
        return list;
    }

    @Test
    public void videoModeAsksForLiveVideoOncePerSchool() throws AppException {
        TestHost.login("student1");
        TestHost.hostEmbeddedScreens();
        VideoMode mode = Robolectric.buildActivity(VideoMode.class).setup().get();
        // The zaiyuan tab, a VideoSel, is embedded from the start; the shishi tab appears only
        // after btn2 and a status check.
        assertTrue(mode.getLocalActivityManager().getActivity("zaiyuan") instanceof VideoSel);
        mode.findViewById(R.id.btn2).performClick();
        TestHost.waitFor(() -> mode.getLocalActivityManager().getActivity("shishi") != null);
        // The answer is stored per school, here for s1.
        assertEquals(Boolean.TRUE, TestHost.app().getRtStatus("s1"));
        // With the server down, going back and then to the live tab again shows no toast at all,
        // so the stored status is reused.
        TestHost.server().setting("down", "1");
        mode.findViewById(R.id.btn1).performClick();
        mode.findViewById(R.id.btn2).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSchoolWithoutLiveVideoIsToldSo() throws AppException {
        TestHost.login("admin1");
        TestHost.app().setClass_id("c3");
        TestHost.hostEmbeddedScreens();
        VideoMode mode = Robolectric.buildActivity(VideoMode.class).setup().get();
        mode.findViewById(R.id.btn2).performClick();
        TestHost.waitFor(() -> "未开放实时视频！".equals(ShadowToast.getTextOfLatestToast()));
        // A refusal is stored as FALSE for s2, and the live screen is never created.
        assertEquals(Boolean.FALSE, TestHost.app().getRtStatus("s2"));
        assertNull(mode.getLocalActivityManager().getActivity("shishi"));
        // The toast is reset, so the second wait can only end on a new toast: the refusal repeats
        // on every tap.
        ShadowToast.reset();
        mode.findViewById(R.id.btn2).performClick();
        TestHost.waitFor(() -> "未开放实时视频！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void classVideosPageAndSkipToAnotherPage() throws Exception {
        TestHost.login("teacher1");
        VideoSel sel = Robolectric.buildActivity(VideoSel.class).setup().get();
        ListView list = loaded(sel, R.id.vlist);
        // The first page holds 25 videos.
        assertEquals(25, list.getAdapter().getCount() - 2);
        TestHost.scrollToEndAfterAFailure(TestHost.server(), list);
        // The tag becomes 3 once the second page is appended, raising the items from 25 to 27.
        TestHost.waitFor(() -> (Integer) list.getTag() == 3);
        assertEquals(27, list.getAdapter().getCount() - 2);

        TestHost.quickAction(sel, list);
        Dialog skip = ShadowDialog.getLatestDialog();
        assertEquals("当前2/2页", ((TextView) skip.findViewById(R.id.c_page)).getText().toString());
        // Empty, 0, 3 (beyond the two pages) and 2 (the current page) are all refused, and the
        // dialog stays open.
        for (String bad : new String[] {"", "0", "3", "2"}) {
            ((EditText) skip.findViewById(R.id.pnum)).setText(bad);
            skip.findViewById(R.id.pos).performClick();
            assertTrue(skip.isShowing());
        }
        ((EditText) skip.findViewById(R.id.pnum)).setText("1");
        skip.findViewById(R.id.pos).performClick();
        assertFalse(skip.isShowing());
        // Page 1 replaces the list rather than appending to it: v1 is first again and the count is
        // 27, which is 25 items plus the two extra rows.
        TestHost.waitFor(() -> ((VideoItem) list.getItemAtPosition(1)).getId().equals("v1") && list.getAdapter().getCount() == 27);
    }

    @Test
    public void aClassVideoPlaysAndLeadsToItsComments() throws AppException {
        TestHost.login("teacher1");
        VideoSel sel = Robolectric.buildActivity(VideoSel.class).setup().get();
        ListView list = loaded(sel, R.id.vlist);
        list.performItemClick(null, 1, 1);
        // btn2 opens the comments with the video's id and the VideoInfo type, btn3 opens the
        // comment post screen, and btn1 opens the player.
        TestHost.popup(R.id.btn2);
        Intent comments = shadowOf(sel).getNextStartedActivity();
        assertEquals(Comment.class.getName(), comments.getComponent().getClassName());
        assertEquals("v1", comments.getStringExtra("id"));
        assertEquals("VideoInfo", comments.getStringExtra("ctype"));
        list.performItemClick(null, 1, 1);
        TestHost.popup(R.id.btn3);
        assertEquals(CommPost.class.getName(), shadowOf(sel).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 2, 2);
        TestHost.popup(R.id.btn1);
        VideoPlayer player = TestHost.next(sel, VideoPlayer.class);
        // The player hands the link to its VideoView, and the link is read back from the shadow.
        assertEquals("rtmp://video.example/vod/v2",
                shadowOf((VideoView) player.findViewById(R.id.surface_view)).getVideoURIString());
    }

    @Test
    public void aCameraTapPlaysItsLiveLink() throws AppException {
        TestHost.login("teacher1");
        RtVideoSel cams = Robolectric.buildActivity(RtVideoSel.class).setup().get();
        ListView list = cams.findViewById(R.id.camlist);
        // The camera list is counted as is, with no rows subtracted, and position 1 plays cam2's
        // live link.
        TestHost.waitFor(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, 1, 1);
        VideoPlayer player = TestHost.next(cams, VideoPlayer.class);
        assertEquals("rtmp://video.example/live/cam2", player.getIntent().getStringExtra("video_url"));

        // Under class c2, building a new screen ends in a toast and not in a player.
        TestHost.app().setClass_id("c2");
        Robolectric.buildActivity(RtVideoSel.class).setup();
        TestHost.waitFor(() -> "无可用摄像头！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theChildSpaceTilesOpenTheirCategories() throws AppException {
        TestHost.login("student1");
        ChildSpace space = Robolectric.buildActivity(ChildSpace.class).setup().get();
        GridView grid = space.findViewById(R.id.grid);
        // Tiles 0 to 4 pass these type codes, in order.
        String[] types = {"BS", "WB", "YE", "AQ", "JB"};
        for (int i = 0; i < types.length; i++) {
            grid.performItemClick(null, i, i);
            assertEquals(types[i], shadowOf(space).getNextStartedActivity().getStringExtra("type"));
        }
        grid.performItemClick(null, 0, 0);
        ChildVideoSel sel = TestHost.next(space, ChildVideoSel.class);
        // The head shows the title for tile 0, type BS.
        assertEquals("博士教你做实验", ((TextView) sel.findViewById(R.id.head)).getText().toString());
        ListView list = loaded(sel, R.id.vlist);
        assertEquals(2, list.getAdapter().getCount() - 2);
        ChildVideoItem first = (ChildVideoItem) list.getItemAtPosition(1);
        assertEquals("http://video.example/Images/Manage/Lib.JPG", first.getPreImg());
        list.performItemClick(null, 1, 1);
        TestHost.popup(R.id.btn1);
        assertEquals("rtmp://video.example/vod/cv1", TestHost.next(sel, VideoPlayer.class).getIntent().getStringExtra("video_url"));
    }

    @Test
    public void previewsComeFromMemoryTheCacheFileOrTheServer() throws Exception {
        TestHost.login("teacher1");
        VideoSel sel = Robolectric.buildActivity(VideoSel.class).setup().get();
        ListView list = loaded(sel, R.id.vlist);
        ImageView row = list.getChildAt(1).findViewById(R.id.pre_img);
        // The first row's preview must arrive through the loader before the direct checks begin.
        TestHost.waitFor(() -> row.getDrawable() != null);

        String url = "http://video.example/nopage/DownPhotoLink_VideoInfo/x28";
        // The file cached for a URL is named after its last path segment, x28 here.
        File cached = new File(TestHost.app().getCacheDir(), "x28");
        ImageView fromServer = new ImageView(sel);
        new BitmapManager().loadBitMap(url, fromServer);
        TestHost.waitFor(() -> fromServer.getDrawable() != null && cached.exists());

        // With the server down and the file gone, a fresh BitmapManager can only find x28 in
        // memory, so that memory outlives the instance. The image is set at once, without waiting.
        TestHost.server().setting("down", "1");
        cached.delete();
        ImageView fromMemory = new ImageView(sel);
        new BitmapManager().loadBitMap(url, fromMemory);
        assertNotNull(fromMemory.getDrawable());

        // x29 is saved as a file but was never loaded before, and the server is still down, so it
        // comes from the cache file, again without waiting.
        FileUtil.saveImage(sel, "x29", BitmapFactory.decodeResource(sel.getResources(), R.drawable.theme1));
        ImageView fromFile = new ImageView(sel);
        new BitmapManager().loadBitMap("http://video.example/nopage/DownPhotoLink_VideoInfo/x29", fromFile);
        assertNotNull(fromFile.getDrawable());
    }

    @Test
    public void aPlayLinkIsTheStreamAddressOrTheServersMessage() throws AppException {
        assertEquals("rtmp://video.example/vod/v1",
                PlayLink.parse("{\"Success\":\"true\",\"SerData\":\"video.example/vod/v1\"}").getLink());
        // A failure keeps ErrorInfo as its message.
        PlayLink none = PlayLink.parse("{\"Success\":\"false\",\"ErrorInfo\":\"视频不存在！\"}");
        assertFalse(none.isSuccess());
        assertEquals("视频不存在！", none.getMsg());
        try {
            // Text that is not JSON raises an AppException, whose toast is the generic runtime
            // error message.
            PlayLink.parse("not json");
            throw new AssertionError("parsed");
        } catch (AppException e) {
            e.makeToast(TestHost.app());
            assertEquals("应用程序运行时错误", ShadowToast.getTextOfLatestToast());
        }
    }
}
