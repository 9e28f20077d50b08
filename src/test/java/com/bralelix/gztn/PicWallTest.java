/*
 * Runs the picture wall, its picture popup and dialogs, the photo picker and the uploader against
 * the server as teacher1. The wall loads four pictures a page into a GridView; ids lists what each
 * cell holds, with null for the footer cell shown while more pages remain. Picking goes through
 * MediaStoreFake for the device's photos and stores the choice with AppContext.setSelPics, and
 * PicUpload reads that list together with the upload type set from the wall's popup. The last test
 * parses a picture entry directly to check its derived path, size and total.
 */
package com.bralelix.gztn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.LocalPic;
import com.bralelix.gztn.bean.PicItem;
import com.bralelix.gztn.common.FileUtil;
import com.bralelix.gztn.ui.Comment;
import com.bralelix.gztn.ui.ImageZoomDialog;
import com.bralelix.gztn.ui.PicSel;
import com.bralelix.gztn.ui.PicUpload;
import com.bralelix.gztn.ui.PicWall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The picture wall, a picture's view and save, picking photos and their upload. */
@RunWith(RobolectricTestRunner.class)
public class PicWallTest {

    /**
     * Returns only once the grid has cells, so callers start from the first page.
     */
    private PicWall open() throws AppException {
        TestHost.login("teacher1");
        PicWall wall = Robolectric.buildActivity(PicWall.class).setup().get();
        GridView grid = wall.findViewById(R.id.grid);
        TestHost.waitFor(() -> grid.getAdapter().getCount() > 0);
        return wall;
    }

    /**
     * The footer cell yields a null item, recorded as null so list comparisons show where it sits.
     */
    private static List<String> ids(GridView grid) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            PicItem pi = (PicItem) grid.getAdapter().getItem(i);
            ids.add(pi == null ? null : pi.getId());
        }
        return ids;
    }

    @Test
    public void fourPicturesAPageWithAFooterRowUntilTheLastPage() throws AppException {
        PicWall wall = open();
        GridView grid = wall.findViewById(R.id.grid);
        // Six pictures at four a page: page 1 is p1 to p4 plus the footer, and the last page
        // leaves six cells and no footer.
        assertEquals(Arrays.asList("p1", "p2", "p3", "p4", null), ids(grid));
        TestHost.scrollToEndAfterAFailure(TestHost.server(), grid);
        TestHost.waitFor(() -> grid.getAdapter().getCount() == 6);
        assertEquals(Arrays.asList("p1", "p2", "p3", "p4", "p5", "p6"), ids(grid));

        // Choosing the popup's first filter reloads from page 1, so the footer returns before
        // scrolling brings the rest.
        wall.findViewById(R.id.btn2).performClick();
        TestHost.popup(R.id.btn0);
        TestHost.waitFor(() -> grid.getAdapter().getCount() == 5);
        TestHost.scrollToEnd(grid);
        TestHost.waitFor(() -> grid.getAdapter().getCount() == 6);
    }

    @Test
    public void theFiltersAreAppliedByTheServer() throws AppException {
        PicWall wall = open();
        GridView grid = wall.findViewById(R.id.grid);
        // Each row is what the server returns for that filter; every list fits one page, so no
        // footer cell appears.
        String[][] expected = {{"p1", "p2", "p6"}, {"p1", "p2", "p4", "p6"}, {"p3", "p5"}, {"p1", "p2", "p4"}};
        int[] buttons = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4};
        for (int i = 0; i < buttons.length; i++) {
            wall.findViewById(R.id.btn2).performClick();
            TestHost.popup(buttons[i]);
            List<String> want = Arrays.asList(expected[i]);
            TestHost.waitFor(() -> ids(grid).equals(want));
        }
    }

    @Test
    public void skipPageTakesOnlyAPageThatExists() throws Exception {
        PicWall wall = open();
        GridView grid = wall.findViewById(R.id.grid);
        // With six pictures at four a page the skip dialog reports page 1 of 2.
        TestHost.quickAction(wall, grid);
        Dialog skip = ShadowDialog.getLatestDialog();
        assertEquals("当前1/2页", ((TextView) skip.findViewById(R.id.c_page)).getText().toString());
        EditText pnum = skip.findViewById(R.id.pnum);
        // Page 3 does not exist, so confirming leaves the dialog open; page 2 closes it and
        // replaces the grid with that page's two pictures instead of adding them to the first.
        pnum.setText("3");
        skip.findViewById(R.id.pos).performClick();
        assertTrue(skip.isShowing());
        pnum.setText("2");
        skip.findViewById(R.id.pos).performClick();
        assertFalse(skip.isShowing());
        TestHost.waitFor(() -> ids(grid).equals(Arrays.asList("p5", "p6")));
    }

    @Test
    public void aPictureCanBeViewedDescribedAndCommented() throws AppException {
        PicWall wall = open();
        GridView grid = wall.findViewById(R.id.grid);
        // Tapping a cell opens a popup; btn0 starts ImageZoomDialog with the picture's address as
        // img_url.
        grid.performItemClick(null, 0, 0);
        TestHost.popup(R.id.btn0);
        Intent view = shadowOf(wall).getNextStartedActivity();
        assertEquals(ImageZoomDialog.class.getName(), view.getComponent().getClassName());
        assertEquals("http://video.example/nopage/DownPhotoLink_ImgWall/p1o", view.getStringExtra("img_url"));
        grid.performItemClick(null, 0, 0);
        TestHost.popup(R.id.btn1);
        Dialog info = ShadowDialog.getLatestDialog();
        // Expected texts in field order; the size is the byte count in KB with two decimals, as in
        // the parse test below where 1536 bytes shows as 1.50KB.
        String[] shown = {"春游", "公园春游", "12", "20.00KB", "13年4月1日"};
        int[] fields = {R.id.biaoti, R.id.miaoshu, R.id.dianji, R.id.daxiao, R.id.riqi};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(shown[i], ((TextView) info.findViewById(fields[i])).getText().toString());
        }
        grid.performItemClick(null, 1, 1);
        // btn3 opens comments for the tapped picture, passing its id and the Inf_Imgs comment
        // type.
        TestHost.popup(R.id.btn3);
        Intent comments = shadowOf(wall).getNextStartedActivity();
        assertEquals(Comment.class.getName(), comments.getComponent().getClassName());
        assertEquals("p2", comments.getStringExtra("id"));
        assertEquals("Inf_Imgs", comments.getStringExtra("ctype"));
    }

    @Test
    public void theUploadTypeIsChosenBeforePickingPhotos() throws AppException {
        PicWall wall = open();
        // The upload button's popup sets the upload type before anything else: btn2 picks Auto and
        // goes on to PicSel, btn1 picks Class.
        wall.findViewById(R.id.btn1).performClick();
        TestHost.popup(R.id.btn2);
        assertEquals("Auto", TestHost.app().getPic_upload());
        assertEquals(PicSel.class.getName(), shadowOf(wall).getNextStartedActivity().getComponent().getClassName());
        wall.findViewById(R.id.btn1).performClick();
        TestHost.popup(R.id.btn1);
        assertEquals("Class", TestHost.app().getPic_upload());
    }

    @Test
    public void theZoomedPictureShowsAndItsOriginalIsSaved() throws Exception {
        TestHost.login("teacher1");
        String url = "http://video.example/nopage/DownPhotoLink_ImgWall/p1o";
        ImageZoomDialog zoom = Robolectric.buildActivity(ImageZoomDialog.class,
                new Intent(TestHost.app(), ImageZoomDialog.class).putExtra("img_url", url)).setup().get();
        ViewSwitcher switcher = zoom.findViewById(R.id.imagezoomdialog_view_switcher);
        // Child 1 of the switcher is shown once the picture has loaded, so the drawable is checked
        // only after that.
        TestHost.waitFor(() -> switcher.getDisplayedChild() == 1);
        assertTrue(((ImageView) zoom.findViewById(R.id.imagezoomdialog_image)).getDrawable() != null);
        zoom.findViewById(R.id.btn_save).performClick();
        TestHost.waitFor(() -> "图片已保存！".equals(ShadowToast.getTextOfLatestToast()));
        // The save goes to Download under external storage, named from the address's last segment
        // plus .jpg, and must match the served bytes exactly.
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/p1o.jpg");
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(saved.toPath()));
        }
    }

    @Test
    public void photosArePickedFromTheCameraFolderOrTaken() throws Exception {
        TestHost.login("teacher1");
        // Three device photos as (path, size) rows; only two become cells, and cell 1 is c.jpg.
        MediaStoreFake.install(new Object[] {"/sdcard/DCIM/Camera/a.jpg", 100},
                new Object[] {"/sdcard/Pictures/b.jpg", 200}, new Object[] {"/sdcard/DCIM/c.jpg", 300});
        ActivityController<PicSel> screen = Robolectric.buildActivity(PicSel.class).setup();
        PicSel sel = screen.get();
        GridView grid = sel.findViewById(R.id.grid);
        TestHost.waitFor(() -> grid.getAdapter().getCount() == 2);
        // Uploading with nothing checked only toasts and starts nothing.
        sel.findViewById(R.id.upload).performClick();
        assertEquals("至少选择一张照片！", ShadowToast.getTextOfLatestToast());

        // The cell view is passed to the click so its check mark can be shown; only that photo
        // ends up in the selected list.
        View cell = grid.getChildAt(1);
        grid.performItemClick(cell, 1, 1);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.check).getVisibility());
        sel.findViewById(R.id.upload).performClick();
        assertEquals(PicUpload.class.getName(), shadowOf(sel).getNextStartedActivity().getComponent().getClassName());
        assertEquals("/sdcard/DCIM/c.jpg", TestHost.app().getSelPics().get(0).getPath());
        assertEquals(1, TestHost.app().getSelPics().size());

        sel.findViewById(R.id.cam).performClick();
        Intent capture = shadowOf(sel).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The activity is recreated while the camera runs and the result arrives with null data,
        // so the picker must know the taken photo's path without the result intent; the photo then
        // shows as the first of three cells, under V_DIR.
        PicSel again = screen.recreate().get();
        GridView grid2 = again.findViewById(R.id.grid);
        again.onActivityResult(PicSel.TAKE_PHOTO, Activity.RESULT_OK, null);
        TestHost.waitFor(() -> grid2.getAdapter().getCount() == 3);
        assertTrue(((LocalPic) grid2.getAdapter().getItem(0)).getPath().startsWith(PicSel.V_DIR));
    }

    @Test
    public void eachPickedPhotoIsUploadedWithItsOwnResultAndThenShown() throws Exception {
        TestHost.login("teacher1");
        List<LocalPic> picked = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            // Two real image files are written to the cache from a drawable, then marked checked
            // with their true sizes, as the picker would leave them.
            FileUtil.saveImage(TestHost.app(), "photo" + i, BitmapFactory.decodeResource(TestHost.app().getResources(), R.drawable.theme1));
            LocalPic pic = new LocalPic();
            pic.setPath(new File(TestHost.app().getCacheDir(), "photo" + i).getPath());
            pic.setSize((int) new File(pic.getPath()).length());
            pic.setChecked(true);
            picked.add(pic);
        }
        TestHost.app().setSelPics(picked);
        TestHost.app().setPic_upload("Auto");
        PicUpload up = Robolectric.buildActivity(PicUpload.class).setup().get();
        LinearLayout rows = up.findViewById(R.id.wraper);
        // Each row shows its own photo's result; waiting on the second row and then checking the
        // first proves both got one, the first in green.
        TestHost.waitFor(() -> "上传成功！".equals(((TextView) rows.getChildAt(1).findViewById(R.id.fsize)).getText().toString()));
        TextView first = rows.getChildAt(0).findViewById(R.id.fsize);
        assertEquals("上传成功！", first.getText().toString());
        assertEquals(up.getResources().getColor(R.color.green), first.getCurrentTextColor());

        // Listing the teacher's own pictures afterwards puts the last upload, photo2, first, and
        // its served bytes equal the uploaded file.
        List<PicItem> mine = ApiClient.listPictureWall(TestHost.app(), 1, "self");
        assertEquals("photo2", mine.get(0).getTitle());
        try (InputStream in = new URL(mine.get(0).getPath()).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(picked.get(1).getPath()).toPath()), in.readAllBytes());
        }
    }

    @Test
    public void aPicturesPathAndSizeComeFromItsEntry() {
        String entry = "{\"_id\":\"p9\",\"Title\":\"t\",\"Descript\":\"d\",\"Click\":3,\"FileSize\":1536,\"UploadTime\":20130401}";
        // The path comes from _id, 1536 bytes shows as 1536 / 1024 = 1.50KB, and MaxCount gives
        // the total.
        PicItem pi = PicItem.parse("{\"Success\":\"true\",\"MaxCount\":9,\"SerData\":[" + entry + "]}").get(0);
        assertEquals("http://video.example/nopage/DownPhotoLink_ImgWall/p9", pi.getPath());
        assertEquals("1.50KB", pi.getSize());
        assertEquals(9, pi.getTotal());
        // Without MaxCount the same entry parses to an empty list.
        assertTrue(PicItem.parse("{\"Success\":\"true\",\"SerData\":[" + entry + "]}").isEmpty());
    }
}
