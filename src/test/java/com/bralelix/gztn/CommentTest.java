/*
 * Robolectric tests for comments. The first opens an item's comment list, takes the post screen
 * through its validation messages and a successful submit, then reopens the list and finds the new
 * comment first. The second checks that CommItem.parse drops the whole page because of one bad
 * date.
 */
package com.bralelix.gztn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.bralelix.gztn.bean.CommItem;
import com.bralelix.gztn.ui.Comment;
import com.bralelix.gztn.ui.CommPost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** An item's comments and posting one. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

    @Test
    public void aPostedCommentIsListedWithTheItemsComments() throws AppException {
        TestHost.login("student1");
        Intent intent = new Intent(TestHost.app(), Comment.class).putExtra("id", "v1").putExtra("ctype", "VideoInfo");
        Comment comment = Robolectric.buildActivity(Comment.class, intent).setup().get();
        ListView list = comment.findViewById(R.id.commlist);
        // A non-null list tag is taken as the sign that the comments have loaded.
        TestHost.waitFor(() -> list.getTag() != null);
        // Position 1 is read as the newest comment. The count check below likewise subtracts two
        // rows that are not comments.
        CommItem first = (CommItem) list.getItemAtPosition(1);
        assertEquals("teacher1", first.getAuthor());
        assertEquals("发表于: 2013年3月2日", first.getDate());

        comment.findViewById(R.id.post).performClick();
        CommPost post = TestHost.next(comment, CommPost.class);
        ((EditText) post.findViewById(R.id.comment)).setText(" ");
        // A comment of only blanks is rejected first, then a two-character one as too short, and
        // only then is a longer text with quotes accepted.
        post.findViewById(R.id.submit).performClick();
        TestHost.waitFor(() -> "请填写评论内容！".equals(ShadowToast.getTextOfLatestToast()));
        TestHost.type(post, R.id.comment, "好看");
        post.findViewById(R.id.submit).performClick();
        TestHost.waitFor(() -> "评论字数太少！".equals(ShadowToast.getTextOfLatestToast()));
        TestHost.type(post, R.id.comment, "孩子们跳得\"真好\"");
        post.findViewById(R.id.submit).performClick();
        TestHost.waitFor(() -> "提交评论成功！".equals(ShadowToast.getTextOfLatestToast()));

        Comment again = Robolectric.buildActivity(Comment.class, intent).setup().get();
        ListView list2 = again.findViewById(R.id.commlist);
        TestHost.waitFor(() -> list2.getTag() != null);
        assertEquals(2, list2.getAdapter().getCount() - 2);
        CommItem mine = (CommItem) list2.getItemAtPosition(1);
        assertEquals("student1", mine.getAuthor());
        // The quotes come back unchanged, so they survive both posting and parsing.
        assertEquals("孩子们跳得\"真好\"", mine.getContent());
        // The reloaded list opened no further screen.
        assertTrue(shadowOf(again).getNextStartedActivity() == null);
    }

    @Test
    public void aCommentWithABadDateSpoilsTheWholePage() {
        String ok = "{\"_id\":\"m1\",\"UserName\":\"a\",\"Message\":\"b\",\"wTime\":\"2013-12-31 23:59:00\"}";
        String bad = "{\"_id\":\"m2\",\"UserName\":\"a\",\"Message\":\"b\",\"wTime\":\"31/12/2013\"}";
        assertEquals("发表于: 2013年12月31日",
                CommItem.parse("{\"Success\":\"true\",\"SerData\":[" + ok + "]}").get(0).getDate());
        // A wTime that is not in the dashed date-time form makes parse return an empty list, even
        // though the first entry is valid.
        assertTrue(CommItem.parse("{\"Success\":\"true\",\"SerData\":[" + ok + "," + bad + "]}").isEmpty());
    }
}
