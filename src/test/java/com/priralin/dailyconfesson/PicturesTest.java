/*
 * Tests the Popular and Favourite grids on MainActivity and the ImagePagerActivity they open,
 * against the local web API. Users and likes are set up directly through AppTestBase.api before
 * the screens are built. The grids are then checked against the server's own getLikedPics reply.
 * In the Popular grid the ad header fills positions 0 and 1, so picture k sits at adapter position
 * 2 + k. The pager's pages index into the static FragmentPopular.mBlessingPics list. Signing in,
 * granting storage and showing the Today tab are borrowed from TodayActionsTest.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.priralin.dailyconfesson.customviews.HeaderGridView;
import com.priralin.dailyconfesson.fragments.FragmentPopular;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.webhelpers.GetCommentsForPicHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * Native graphics mode makes Robolectric measure and draw with the real Android graphics code, so
 * window positions such as those in the scroll check have real values.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest extends AppTestBase {

    /**
     * Server id of the morning picture shown on that date.
     */
    static String id(java.time.LocalDate date) throws Exception {
        return picture(date).getString("id");
    }

    /** MainActivity with the Popular grid filled and its ad header in place. */
    static HeaderGridView popularGrid(MainActivity main) throws Exception {
        // The grid is complete only when it holds the two header positions plus every liked
        // picture the server reports. A count check rather than a plain null check waits out an
        // adapter that is set before all of the data arrives.
        int liked = api("getLikedPics").getJSONArray("pics").length();
        HeaderGridView grid = main.findViewById(R.id.popular_images_grid);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2 + liked);
        return grid;
    }

    /** The pager opened by a tap on the Popular grid's picture at index. */
    static ImagePagerActivity openPagerFromPopular(int index) throws Exception {
        // newUser adds a nanoTime suffix, so each call makes a fresh user. Its two likes guarantee
        // at least two Popular pictures, so index 0 or 1 is always valid.
        String user = newUser("fan");
        api("addLike", "user_id", user, "pic_id", id(TODAY.minusDays(1)));
        api("addLike", "user_id", user, "pic_id", id(TODAY.minusMonths(2).withDayOfMonth(10)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HeaderGridView grid = popularGrid(main);
        // Adding 2 skips the ad header's positions.
        grid.performItemClick(null, 2 + index, 0);
        Intent pager = shadowOf(main).getNextStartedActivity();
        ImagePagerActivity activity = Robolectric.buildActivity(ImagePagerActivity.class, pager).setup().get();
        LinearLayout comments = activity.findViewById(R.id.image_comments_container);
        // The pager loads the tapped picture's comments in the background. Waiting until the
        // container has one row per comment means the page is settled.
        int count = FragmentPopular.mBlessingPics.get(index).getComments().size();
        waitFor(() -> comments.getChildCount() == count);
        return activity;
    }

    /**
     * Maps the pager's current page into Popular's list, so this holds only for pagers opened from
     * the Popular grid.
     */
    static BlessingPicture shown(ImagePagerActivity pager) {
        return FragmentPopular.mBlessingPics.get(((ViewPager) pager.findViewById(R.id.images_pager)).getCurrentItem());
    }

    @Test
    public void popularShowsMostLikedUnderAdAndOpensPagerOnTappedPicture() throws Exception {
        String user = String.valueOf(TodayActionsTest.signIn());
        api("addLike", "user_id", user, "pic_id", id(TODAY.minusMonths(13).withDayOfMonth(12)));
        MainActivity main = TodayActionsTest.showToday();
        HeaderGridView grid = popularGrid(main);
        JSONArray liked = api("getLikedPics").getJSONArray("pics");
        ListAdapter adapter = grid.getAdapter();
        // Position 0 is the header slot, which has no BlessingPicture behind it.
        assertNull(adapter.getItem(0));
        assertTrue(texts(grid.getChildAt(0)).contains("Stand-in ad"));
        // The items follow the server's order one for one. From the second item on, each has no
        // more likes than the one before it.
        for (int i = 0; i < liked.length(); i++) {
            BlessingPicture picture = (BlessingPicture) adapter.getItem(2 + i);
            assertEquals(liked.getJSONObject(i).getString("id"), picture.getId());
            assertTrue(i == 0 || ((BlessingPicture) adapter.getItem(1 + i)).getLikesCount() >= picture.getLikesCount());
        }

        // Tapping the last picture, not the first, shows that the pager opens on the tapped index
        // rather than on page 0.
        int last = liked.length() - 1;
        grid.performItemClick(null, 2 + last, 0);
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(liked.getJSONObject(last).getString("id"), shown(pager).getId());

        // a like on the Today tab refills the grid, which keeps one ad header
        main.findViewById(R.id.like_btn).performClick();
        // A like rebuilds the grid with a new adapter object, so a reference comparison detects
        // the refill.
        waitFor(() -> grid.getAdapter() != adapter);
        JSONArray refilled = api("getLikedPics").getJSONArray("pics");
        // After the refill there are still exactly two header positions, not a second header.
        assertEquals(2 + refilled.length(), grid.getAdapter().getCount());
        grid.performItemClick(null, 2, 0);
        pager = Robolectric.buildActivity(ImagePagerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(refilled.getJSONObject(0).getString("id"), shown(pager).getId());
    }

    @Test
    public void aTapBeforeTheAdHeaderArrivesOpensThePictureTapped() throws Exception {
        // A like on today's picture keeps the Popular grid from being empty.
        api("addLike", "user_id", newUser("early"), "pic_id", id(TODAY));
        MainActivity main;
        // the server answers the grid's request only once the screen is up
        synchronized (server) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        HeaderGridView grid = main.findViewById(R.id.popular_images_grid);
        // Runs main-looper tasks one at a time, sleeping while idle, and stops as soon as the
        // adapter appears, before any later task can add the header.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        while (grid.getAdapter() == null && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        // No header yet, so position 0 is the first picture. The pager must be told index 0, not
        // an index shifted by two.
        assertEquals(0, grid.getHeaderViewCount());
        grid.performItemClick(null, 0, 0);
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("image_position_extra", -1));
    }

    @Test
    public void favouriteListsTheUsersLikesGrowsWithALikeAndOpensThePager() throws Exception {
        // setUpApp signed the user out, so as a guest the Favourite grid gets no adapter at all.
        MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper once so that any pending load would have run.
        waitFor(() -> true);
        assertNull(((GridView) guest.findViewById(R.id.favourite_images_grid)).getAdapter());

        int user = TodayActionsTest.signIn();
        api("addLike", "user_id", String.valueOf(user), "pic_id", id(TODAY.minusDays(1)));
        MainActivity main = TodayActionsTest.showToday();
        GridView grid = main.findViewById(R.id.favourite_images_grid);
        // Only yesterday's picture is liked so far, hence one item.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);

        main.findViewById(R.id.like_btn).performClick();
        waitFor(() -> grid.getAdapter().getCount() == 2);
        String todayId = id(TODAY);
        // The grid's order of the two liked pictures isn't fixed, so today's position is looked
        // up.
        int position = todayId.equals(((BlessingPicture) grid.getAdapter().getItem(0)).getId()) ? 0 : 1;
        grid.performItemClick(null, position, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        ArrayList<BlessingPicture> pictures = intent.getParcelableArrayListExtra("pics_array_extra");
        int current = ((ViewPager) pager.findViewById(R.id.images_pager)).getCurrentItem();
        assertEquals(todayId, pictures.get(current).getId());
    }

    @Test
    public void pagerSwipesToEachPicturesCommentsAndLikesAndPostsAComment() throws Exception {
        TodayActionsTest.signIn();
        ImagePagerActivity pager = openPagerFromPopular(0);
        ViewPager images = pager.findViewById(R.id.images_pager);
        LinearLayout comments = pager.findViewById(R.id.image_comments_container);
        TextView likes = pager.findViewById(R.id.image_likes_count);

        // Swiping to page 1 must load that picture's own comments and like count.
        images.setCurrentItem(1);
        BlessingPicture second = shown(pager);
        waitFor(() -> comments.getChildCount() == second.getComments().size());
        assertEquals(String.valueOf(second.getLikesCount()), likes.getText().toString());

        int shownComments = comments.getChildCount();
        EditText box = pager.findViewById(R.id.comment_et);
        box.setText("Seen in the pager");
        // IME_ACTION_DONE on the comment box posts the comment, and the new row is shown first, at
        // child 0.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> comments.getChildCount() == shownComments + 1);
        assertEquals("Seen in the pager", ((TextView) comments.getChildAt(0).findViewById(R.id.comment_tv)).getText().toString());
        assertTrue(api("getCommentsForPic", "pic_id", second.getId()).getJSONArray("comments").toString().contains("Seen in the pager"));
        Message[] reply = new Message[1];
        // Runs the comments helper directly on a new thread. Message.obtain(msg) copies the reply
        // because the looper recycles the original after handleMessage returns.
        new Thread(new GetCommentsForPicHelper(second.getId(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply[0] = Message.obtain(msg);
            }
        })).start();
        waitFor(() -> reply[0] != null);
        // 7 is the what value of a successful comments reply. The helper lists the new comment
        // last, while the pager shows it first.
        assertEquals(7, reply[0].what);
        ArrayList<Comment> fetched = (ArrayList<Comment>) reply[0].obj;
        assertEquals("Seen in the pager", fetched.get(fetched.size() - 1).getContent());

        // scrolled to the end, the last comment stands clear of the bottom bar
        View scroll = comments;
        // Walks up from the comment container to the ScrollView that holds it.
        while (!(scroll instanceof ScrollView)) {
            scroll = (View) scroll.getParent();
        }
        ((ScrollView) scroll).setSmoothScrollingEnabled(false);
        ((ScrollView) scroll).fullScroll(View.FOCUS_DOWN);
        // Idles the main looper once so the scroll and layout have been applied before positions
        // are read.
        waitFor(() -> true);
        View lastComment = comments.getChildAt(comments.getChildCount() - 1);
        int[] last = new int[2];
        int[] bar = new int[2];
        // Both locations are window coordinates, so the bottom edge of the last comment can be
        // compared directly with the top of the bottom bar.
        lastComment.getLocationInWindow(last);
        pager.findViewById(R.id.bottom_container).getLocationInWindow(bar);
        assertTrue(last[1] + lastComment.getHeight() <= bar[1]);
    }

    @Test
    public void pagerLikesUnlikesSavesSetsWallpaperAndShares() throws Exception {
        String user = String.valueOf(TodayActionsTest.signIn());
        // Saving writes to storage, so the permission is granted first.
        TodayActionsTest.grantStorage();
        ImagePagerActivity pager = openPagerFromPopular(0);
        TextView likes = pager.findViewById(R.id.image_likes_count);
        BlessingPicture picture = shown(pager);
        int before = picture.getLikesCount();

        // The like button toggles: the count goes up by one and the server's getLike gives 1, and
        // a second tap restores both.
        pager.findViewById(R.id.like_btn).performClick();
        waitFor(() -> likes.getText().toString().equals(String.valueOf(before + 1)));
        assertEquals(1, api("getLike", "user_id", user, "pic_id", picture.getId()).getInt("result"));
        pager.findViewById(R.id.like_btn).performClick();
        waitFor(() -> likes.getText().toString().equals(String.valueOf(before)));
        assertEquals(0, api("getLike", "user_id", user, "pic_id", picture.getId()).getInt("result"));

        pager.findViewById(R.id.save_btn).performClick();
        // String.valueOf turns a missing toast into "null" rather than failing, so the wait just
        // keeps polling.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("DailyConfession/" + picture.getShortName()));
        pager.findViewById(R.id.wallpaper_btn).performClick();
        // The wallpaper button asks first; the dialog's yes button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.set_wallpaper_yes_btn).performClick();
        waitFor(() -> pager.getString(R.string.text_set_wallpaper_success).equals(ShadowToast.getTextOfLatestToast()));
        pager.findViewById(R.id.share_btn).performClick();
        Intent[] chooser = new Intent[1];
        // The lambda stores the intent as it polls, since the chooser may be started after a
        // background step.
        waitFor(() -> (chooser[0] = shadowOf(pager).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
    }

    @Test
    public void pagerGuestGetsSignUpOrLoginForLikeAndComment() throws Exception {
        ImagePagerActivity pager = openPagerFromPopular(0);
        // Both the like button and the comment box must show the sign-up-or-login dialog to a
        // guest. Each dialog is dismissed so that the next check reads a fresh one.
        for (int id : new int[]{R.id.like_btn, R.id.comment_et}) {
            pager.findViewById(id).performClick();
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.reg_user_btn));
            ShadowDialog.getLatestDialog().dismiss();
        }
    }
}
