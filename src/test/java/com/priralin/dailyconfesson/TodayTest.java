/*
 * Checks how MainActivity loads and shows a day's picture from the stub server: its image, its
 * comments newest first and its like count, for today and for yesterday; that a date with no
 * picture only closes the wait; and that a picture arriving while another app is on top is shown
 * after return. Server data is set up through API calls before the activity is built, and the
 * tests wait on pixel colours and child counts rather than fixed delays.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TodayTest extends AppTestBase {

    /** The colour in the middle of the image shown, once it has loaded; 0 before. */
    static int shownColour(ImageView image) {
        // Before the download completes the drawable is missing or not a bitmap, so 0 means not
        // loaded; a loaded picture never gives 0, since alpha is forced on below.
        if (!(image.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Alpha is forced to full so only the colour is compared, e.g. 0x800000ff becomes
        // 0xff0000ff.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) | 0xff000000;
    }

    @Test
    public void todayThenYesterdayShowTheirPictureCommentsAndLikes() throws Exception {
        JSONObject today = picture(TODAY);
        String user = newUser("reader");
        api("addComment", "user_id", user, "pic_id", today.getString("id"), "content", "older comment");
        // A short pause so the two comments do not share a timestamp and their newest-first order
        // is fixed.
        Thread.sleep(5);
        api("addComment", "user_id", user, "pic_id", today.getString("id"), "content", "newer comment");
        api("addLike", "user_id", user, "pic_id", today.getString("id"));
        int todayLikes = picture(TODAY).getJSONArray("likes").length();
        JSONObject yesterday = picture(TODAY.minusDays(1));
        int yesterdayComments = yesterday.getJSONArray("comments").length();
        // yesterday's picture has no likes
        for (int i = 0; i < yesterday.getJSONArray("likes").length(); i++) {
            // Each like is removed by its id field sent as user_id; the list is read from the JSON
            // fetched earlier, which does not shrink as likes go, so the index stays valid.
            api("unlike", "user_id", yesterday.getJSONArray("likes").getJSONObject(i).getString("id"),
                    "pic_id", yesterday.getString("id"));
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView image = main.findViewById(R.id.blessing_image);
        LinearLayout comments = main.findViewById(R.id.scroll_container);
        TextView likes = main.findViewById(R.id.image_likes_count);

        main.findViewById(R.id.todayBtn).performClick();
        // Waits for the blue picture and at least the two new comments; only the first two rows
        // are checked, as today may hold other sample comments.
        waitFor(() -> shownColour(image) == 0xff0000ff && comments.getChildCount() >= 2);
        assertEquals(View.GONE, main.findViewById(R.id.typeContainer).getVisibility());
        assertEquals(Arrays.asList("newer comment", "older comment"), Arrays.asList(
                ((TextView) comments.getChildAt(0).findViewById(R.id.comment_tv)).getText().toString(),
                ((TextView) comments.getChildAt(1).findViewById(R.id.comment_tv)).getText().toString()));
        // todayLikes was read after the like was added, so it includes it.
        assertEquals(String.valueOf(todayLikes), likes.getText().toString());

        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.typeContainer).getVisibility());
        main.findViewById(R.id.yesterdayBtn).performClick();
        // Yesterday's picture is green at its centre; with no likes, the heart is gone and the
        // count text is empty.
        waitFor(() -> shownColour(image) == 0xff00ff00 && comments.getChildCount() == yesterdayComments);
        assertEquals(View.GONE, main.findViewById(R.id.likes_count_image).getVisibility());
        assertEquals("", likes.getText().toString());
    }

    @Test
    public void aDateWithNoPictureClosesTheWaitAndShowsNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A date the server has no picture for: the wait is open right after the call and must
        // close with no image set and the activity still running.
        main.getBlessingPictureOfDate("1999-01-01");
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        waitFor(() -> !wait.isShowing());
        assertNull(((ImageView) main.findViewById(R.id.blessing_image)).getDrawable());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aPictureThatComesWhileAnotherAppIsOnTopIsShownOnReturn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.todayBtn).performClick();
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        // another app is on top while the picture comes
        controller.pause().stop();
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(other));
        // The second and the wait give the reply time to arrive while the activity is stopped.
        Thread.sleep(1000);
        waitFor(() -> true);

        setUpApp();
        controller.restart().resume();
        ImageView image = main.findViewById(R.id.blessing_image);
        // After restart and resume, the pending picture must appear and the wait must close.
        waitFor(() -> !wait.isShowing() && shownColour(image) == 0xff0000ff);
    }
}
