/*
 * Covers ThemeVideoSel, ThemeVideoUpload, the upload call in ApiClient and the VideoMsg group.
 * Screens are built after login with a themeid and themename Intent, once curfunc and funcname are
 * set, and then the vlist tag is awaited as the loaded signal. Upload paths follow the Intents
 * each screen starts, checking the file path, its formatted size and the theme id. The server's
 * video list then confirms whether anything was sent.
 */
package com.bralelix.gztn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.ThemeVideoItem;
import com.bralelix.gztn.common.FileUtil;
import com.bralelix.gztn.ui.ThemeVideoSel;
import com.bralelix.gztn.ui.ThemeVideoUpload;
import com.bralelix.gztn.ui.VideoMsg;
import com.bralelix.gztn.ui.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** A theme's videos, their upload, and the class's messages and meetings. */
@RunWith(RobolectricTestRunner.class)
public class ThemeVideoTest {

    /**
     * Returns the controller rather than the screen, so the camera test can recreate the activity.
     */
    private ActivityController<ThemeVideoSel> screen(String account, int func, String funcname) throws AppException {
        TestHost.login(account);
        TestHost.app().setCurfunc(func);
        TestHost.app().setFuncname(funcname);
        Intent intent = new Intent(TestHost.app(), ThemeVideoSel.class).putExtra("themeid", "t1").putExtra("themename", "春季运动会");
        ActivityController<ThemeVideoSel> screen = Robolectric.buildActivity(ThemeVideoSel.class, intent).setup();
        ListView list = screen.get().findViewById(R.id.vlist);
        TestHost.waitFor(() -> list.getTag() != null);
        return screen;
    }

    private ThemeVideoSel open(String account, int func, String funcname) throws AppException {
        return screen(account, func, funcname).get();
    }

    @Test
    public void aThemesVideoPlaysFromItsLink() throws AppException {
        ThemeVideoSel sel = open("student1", 1, "视频专栏");
        ListView list = sel.findViewById(R.id.vlist);
        // Theme t1 holds two videos, the adapter counting two rows more than the items.
        assertEquals(2, list.getAdapter().getCount() - 2);
        assertEquals("f1", ((ThemeVideoItem) list.getItemAtPosition(1)).getId());
        list.performItemClick(null, 1, 1);
        TestHost.popup(R.id.btn1);
        VideoPlayer player = TestHost.next(sel, VideoPlayer.class);
        assertEquals("rtmp://video.example/vod/f1", player.getIntent().getStringExtra("video_url"));
    }

    @Test
    public void uploadingNeedsTheFunctionsRole() throws AppException {
        ThemeVideoSel sel = open("teacher1", 1, "视频专栏");
        sel.findViewById(R.id.upload).performClick();
        // teacher1 under function 1 is refused with a toast.
        TestHost.waitFor(() -> "您无此权限！".equals(ShadowToast.getTextOfLatestToast()));
        ThemeVideoSel msg = open("student1", 3, "视频留言");
        msg.findViewById(R.id.upload).performClick();
        // student1 under function 3 is refused too: the wait ends on the second toast, and no
        // upload popup is shown.
        TestHost.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertNull(shadowOf(TestHost.app()).getLatestPopupWindow());
    }

    @Test
    public void aVideoFromTheCameraGoesToTheUploadScreen() throws Exception {
        MediaStoreFake.install();
        ActivityController<ThemeVideoSel> screen = screen("master1", 1, "视频专栏");
        ThemeVideoSel sel = screen.get();
        sel.findViewById(R.id.upload).performClick();
        TestHost.popup(R.id.btn1);
        Intent capture = shadowOf(sel).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // The capture Intent carries a file URI, and the test writes 3000 bytes there as the
        // recorded video.
        File video = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(video.toPath(), new byte[3000]);
        // The screen is recreated before the result arrives, so it must keep the capture path
        // across recreation to name the file in the upload Intent.
        sel = screen.recreate().get();
        sel.onActivityResult(ThemeVideoSel.TAKE_VIDEO, Activity.RESULT_OK, null);
        Intent upload = shadowOf(sel).getNextStartedActivity();
        assertEquals(ThemeVideoUpload.class.getName(), upload.getComponent().getClassName());
        assertEquals(video.getPath(), upload.getStringExtra("video"));
        // 3000 / 1024 ≈ 2.93, formatted with two decimals.
        assertEquals("2.93KB", upload.getStringExtra("size"));
        assertEquals("t1", upload.getStringExtra("themeid"));
    }

    @Test
    public void aVideoFromTheAlbumGoesToTheUploadScreen() throws Exception {
        ThemeVideoSel sel = open("master1", 1, "视频专栏");
        sel.findViewById(R.id.upload).performClick();
        TestHost.popup(R.id.btn2);
        Intent pick = shadowOf(sel).getNextStartedActivity();
        Uri picked = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "7");
        // The picked row is registered before the result is delivered, because the path and size
        // in the upload Intent come from it; 2048 bytes give 2.00KB.
        MediaStoreFake.install(new Object[] {"/sdcard/DCIM/a.mp4", 2048});
        shadowOf(sel).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent upload = shadowOf(sel).getNextStartedActivity();
        assertEquals("/sdcard/DCIM/a.mp4", upload.getStringExtra("video"));
        assertEquals("2.00KB", upload.getStringExtra("size"));
    }

    @Test
    public void theUploadChecksItsFieldsThenSendsTheVideo() throws Exception {
        TestHost.login("master1");
        TestHost.app().setCurfunc(1);
        TestHost.app().setFuncname("视频专栏");
        File video = new File(TestHost.app().getCacheDir(), "v.mp4");
        // 200000 bytes format as 195.31KB (200000 / 1024 = 195.3125), matching the size extra.
        Files.write(video.toPath(), new byte[200000]);
        Intent intent = new Intent(TestHost.app(), ThemeVideoUpload.class)
                .putExtra("themeid", "t1").putExtra("video", video.getPath()).putExtra("size", "195.31KB");
        ThemeVideoUpload up = Robolectric.buildActivity(ThemeVideoUpload.class, intent).setup().get();
        up.findViewById(R.id.upload).performClick();
        // Each press with a missing field shows its toast and sends nothing; the title is checked
        // before the description.
        TestHost.waitFor(() -> "请填写视频标题！".equals(ShadowToast.getTextOfLatestToast()));
        TestHost.type(up, R.id.title, "跳远");
        up.findViewById(R.id.upload).performClick();
        TestHost.waitFor(() -> "请填写视频描述！".equals(ShadowToast.getTextOfLatestToast()));
        TestHost.type(up, R.id.descript, "立定跳远比赛");
        up.findViewById(R.id.upload).performClick();
        // The progress bar is taken from the dialog the third press opens, before the upload
        // finishes, so its final value can be read afterwards.
        ProgressBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.progress);
        TestHost.waitFor(() -> "上传成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(100, bar.getProgress());
        List<ThemeVideoItem> videos = ApiClient.listVideosOfTheme(TestHost.app(), 1, "t1");
        assertEquals("跳远", videos.get(0).getName());
        // The upload comes first in the theme's list, which grows from two videos to three.
        assertEquals(3, videos.size());
    }

    @Test
    public void aCancelledUploadStopsAndSendsNothing() throws Exception {
        TestHost.login("master1");
        TestHost.app().setFuncname("视频专栏");
        File video = new File(TestHost.app().getCacheDir(), "v.mp4");
        Files.write(video.toPath(), new byte[200000]);
        try {
            // The InterruptFlag is already set when the call starts, so the upload must end with
            // an AppException and not return.
            ApiClient.uploadThemeVideo(TestHost.app(), new Handler(Looper.getMainLooper()), new InterruptFlag(true),
                    video, "跳远", "比赛", "t1");
            throw new AssertionError("uploaded");
        } catch (AppException e) {
            e.makeToast(TestHost.app());
            assertEquals("上传已取消", ShadowToast.getTextOfLatestToast());
        }
        // The server still lists two videos, and the file keeps its 200000 bytes.
        assertEquals(2, ApiClient.listVideosOfTheme(TestHost.app(), 1, "t1").size());
        assertEquals("195.31KB", FileUtil.getFormatSize(video.length()));
    }

    @Test
    public void videoMsgSwitchesBetweenMessagesAndMeetings() throws AppException {
        TestHost.login("student1");
        // VideoMsg embeds its screens, so the sandbox flag must be off before it is built.
        TestHost.hostEmbeddedScreens();
        VideoMsg vm = Robolectric.buildActivity(VideoMsg.class).setup().get();
        // Embedded screens are reached through the LocalActivityManager by their ids, message and
        // meeting.
        ListView messages = vm.getLocalActivityManager().getActivity("message").findViewById(R.id.vlist);
        TestHost.waitFor(() -> messages.getTag() != null);
        assertEquals("f4", ((ThemeVideoItem) messages.getItemAtPosition(1)).getId());
        assertEquals(1, messages.getAdapter().getCount() - 2);
        // btn2 switches to the meeting screen, which loads its own list.
        vm.findViewById(R.id.btn2).performClick();
        ListView meetings = vm.getLocalActivityManager().getActivity("meeting").findViewById(R.id.vlist);
        TestHost.waitFor(() -> meetings.getTag() != null);
        assertEquals("f5", ((ThemeVideoItem) meetings.getItemAtPosition(1)).getId());
    }
}
