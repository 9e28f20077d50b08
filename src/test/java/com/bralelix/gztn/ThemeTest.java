/*
 * Exercises the Theme screen for several accounts and function numbers, each time logging in,
 * setting curfunc and waiting for the list's tag as the sign that loading finished. Position 1
 * holds the first theme, and the adapter count is two more than the number of themes. Changes made
 * through CreateTheme or the item popup are checked again by asking ApiClient for the school or
 * class list.
 */
package com.bralelix.gztn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.bralelix.gztn.api.ApiClient;
import com.bralelix.gztn.bean.ThemeItem;
import com.bralelix.gztn.ui.CreateTheme;
import com.bralelix.gztn.ui.Theme;
import com.bralelix.gztn.ui.ThemeVideoSel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The theme list by function and role, creating, editing and deleting a theme. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    private Theme open(String account, int func) throws AppException {
        TestHost.login(account);
        TestHost.app().setCurfunc(func);
        Theme theme = Robolectric.buildActivity(Theme.class).setup().get();
        ListView list = theme.findViewById(R.id.themelist);
        TestHost.waitFor(() -> list.getTag() != null);
        return theme;
    }

    private static ListView list(Theme theme) {
        return theme.findViewById(R.id.themelist);
    }

    @Test
    public void aSchoolMasterManagesSchoolThemes() throws AppException {
        Theme theme = open("master1", 1);
        assertEquals(View.VISIBLE, theme.findViewById(R.id.ctheme).getVisibility());
        ThemeItem first = (ThemeItem) list(theme).getItemAtPosition(1);
        assertEquals("t1", first.getId());
        // Theme t1's icon is 3, read from the number in its image name as the last test shows.
        assertEquals(3, first.getIcon());
        // A master's tap opens the popup, and btn0 starts ThemeVideoSel with the theme's id.
        list(theme).performItemClick(null, 1, 1);
        TestHost.popup(R.id.btn0);
        Intent started = shadowOf(theme).getNextStartedActivity();
        assertEquals(ThemeVideoSel.class.getName(), started.getComponent().getClassName());
        assertEquals("t1", started.getStringExtra("themeid"));
    }

    @Test
    public void rolesBelowTheFunctionsThresholdOnlyEnterThemes() throws AppException {
        // Whether the create button shows depends on both role and function: teacher1 sees it for
        // function 2 but not for 1, and student1 sees it for neither.
        Theme school = open("teacher1", 1);
        assertEquals(View.GONE, school.findViewById(R.id.ctheme).getVisibility());
        Theme clazz = open("student1", 2);
        assertEquals(View.GONE, clazz.findViewById(R.id.ctheme).getVisibility());
        assertEquals("t3", ((ThemeItem) list(clazz).getItemAtPosition(1)).getId());
        // For a student the tap starts the theme's screen directly, with no popup in between.
        list(clazz).performItemClick(null, 1, 1);
        assertEquals("t3", shadowOf(clazz).getNextStartedActivity().getStringExtra("themeid"));
        assertEquals(View.VISIBLE, open("teacher1", 2).findViewById(R.id.ctheme).getVisibility());
    }

    @Test
    public void aClassThemeIsCreatedAfterItsChecks() throws AppException {
        Theme theme = open("teacher1", 2);
        theme.findViewById(R.id.ctheme).performClick();
        CreateTheme create = TestHost.next(theme, CreateTheme.class);
        TestHost.type(create, R.id.title, "");
        create.findViewById(R.id.submit).performClick();
        TestHost.waitFor(() -> "请填写主题标题！".equals(ShadowToast.getTextOfLatestToast()));
        TestHost.type(create, R.id.title, "户外写生");
        create.findViewById(R.id.submit).performClick();
        TestHost.waitFor(() -> "请填写主题描述！".equals(ShadowToast.getTextOfLatestToast()));
        TestHost.type(create, R.id.descript, "公园写生");
        ((Spinner) create.findViewById(R.id.icon)).setSelection(5);
        create.findViewById(R.id.submit).performClick();
        TestHost.waitFor(() -> "新建主题成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The new theme comes first in the class list fetched from the server.
        ThemeItem made = ApiClient.listThemesOfClass(TestHost.app(), 1).get(0);
        assertEquals("户外写生", made.getName());
        assertEquals(6, made.getIcon());
    }

    @Test
    public void anEditedThemeKeepsItsIcon() throws AppException {
        Theme theme = open("master1", 1);
        list(theme).performItemClick(null, 2, 2);
        TestHost.popup(R.id.btn1);
        CreateTheme edit = TestHost.next(theme, CreateTheme.class);
        // The second school theme has icon 5, so the spinner opens at position 4. Only the title
        // is changed, and the description and icon must survive the save.
        assertEquals(4, ((Spinner) edit.findViewById(R.id.icon)).getSelectedItemPosition());
        ((EditText) edit.findViewById(R.id.title)).setText("家长开放周");
        edit.findViewById(R.id.submit).performClick();
        TestHost.waitFor(() -> "修改主题成功！".equals(ShadowToast.getTextOfLatestToast()));
        ThemeItem edited = ApiClient.listThemesOfSchool(TestHost.app(), 1).get(1);
        assertEquals("家长开放周", edited.getName());
        assertEquals("开放日视频", edited.getDescription());
        assertEquals(5, edited.getIcon());
    }

    @Test
    public void aDeletedThemeLeavesTheServerAndTheList() throws AppException {
        Theme theme = open("master1", 1);
        list(theme).performItemClick(null, 1, 1);
        TestHost.popup(R.id.btn2);
        TestHost.waitFor(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));
        // Two extra rows plus the one theme left: the wait ends once the adapter has dropped t1.
        TestHost.waitFor(() -> list(theme).getAdapter().getCount() - 2 == 1);
        List<ThemeItem> left = ApiClient.listThemesOfSchool(TestHost.app(), 1);
        assertEquals(1, left.size());
        assertEquals("t2", left.get(0).getId());
    }

    @Test
    public void theIconNumberIsReadFromTheImageName() {
        // %s fills in the number after theme in the image name.
        String json = "{\"Success\":\"true\",\"SerData\":[{\"_id\":\"t\",\"ThemeName\":\"n\",\"ThemeDescript\":\"d\","
                + "\"CreateDate\":20130301,\"ThemeImageURL\":\"http://video.example/Images/theme%s.png\"}]}";
        assertEquals(7, ThemeItem.parse(String.format(json, "7")).get(0).getIcon());
        // CreateDate is read as a yyyyMMdd number and shown with a two-digit year.
        assertEquals("13年3月1日", ThemeItem.parse(String.format(json, "7")).get(0).getDate());
        // An image name without a number drops the whole item, so the list comes back empty rather
        // than holding a default icon.
        assertTrue(ThemeItem.parse(String.format(json, "x")).isEmpty());
    }
}
