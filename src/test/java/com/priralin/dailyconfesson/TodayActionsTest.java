/*
 * Drives MainActivity's actions on today's picture against the stub web server: posting and
 * refused comments, liking and unliking, guest prompts, failures once the server is gone, saving,
 * wallpaper and sharing with storage granted or denied, back-button handling, the rate-app
 * dialog's back-off and the side menu. The static helpers set the scene: signIn creates a server
 * user and stores it in the app's database, showToday waits until the blue picture is on screen,
 * and answerWhenAsked walks the app's permission dialog and the system request. What the app sent
 * is checked by reading server state back through picture and api.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.webhelpers.DownloadImageHelper;
import com.priralin.dailyconfesson.webhelpers.SetImageAsWallpaperHelper;
import com.priralin.dailyconfesson.webhelpers.ShareImageHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubserver.WebApiServer;

/**
 * Native graphics make decoded bitmaps hold real pixels, so the tests can read the colour of the
 * picture shown, saved to a file and set as wallpaper.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TodayActionsTest extends AppTestBase {

    /**
     * Opaque blue as an ARGB int: the colour today's sample picture is expected to show at its
     * centre.
     */
    static final int BLUE = 0xff0000ff;

    /** Signs a new server user in on the device, as the login does. */
    static int signIn() throws Exception {
        // newUser creates the user on the server and gives its id as a string; the same id then
        // goes into the app's own database, so the app sees a current user that the server also
        // knows.
        int id = Integer.parseInt(newUser("member"));
        DatabaseHelper.getInstance().addNewUser(new CurrentUser(id, "member" + id, "member@mail.com"));
        return id;
    }

    /** MainActivity with today's picture shown. */
    static MainActivity showToday() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.todayBtn).performClick();
        ImageView image = main.findViewById(R.id.blessing_image);
        // The centre pixel turns blue only once the download has finished and the bitmap is set on
        // the view.
        waitFor(() -> TodayTest.shownColour(image) == BLUE);
        return main;
    }

    /** Taps OK on the app's storage question, then grants or denies it as the device's user. */
    static void answerWhenAsked(FragmentActivity activity, boolean grant) {
        // The always-true wait gives the permission fragment, shown after the tap on Save, a
        // chance to be added before it is looked up by its tag.
        waitFor(() -> true);
        DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_Permission");
        // Tapping OK in the app's own explanation dialog is what makes the activity ask the
        // system; the request must name write-external-storage first.
        ask.getDialog().findViewById(R.id.txtOkay).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // A new int array is all zeros, which is PERMISSION_GRANTED, so on grant only the shadow
        // application's permission is added; on denial every entry is set to denied.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            grantStorage();
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // The answer is delivered to the activity by hand, as the system would after the user
        // chose.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Cleared so later getNextStartedActivity checks see only activities started after the
        // answer.
        shadowOf(activity).clearNextStartedActivities();
    }

    static void grantStorage() {
        // Granted on the application's shadow, so the app's own permission checks afterwards find
        // it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void signedInCommentIsPostedAndShownFirst() throws Exception {
        signIn();
        MainActivity main = showToday();
        // The server's count before posting: the new comment should land at this index on the
        // server and at position 0 on screen, newest first.
        int before = picture(TODAY).getJSONArray("comments").length();
        LinearLayout comments = main.findViewById(R.id.scroll_container);
        EditText box = main.findViewById(R.id.comments_et);

        box.setText("Très calme");
        main.findViewById(R.id.post_comment_btn).performClick();
        waitFor(() -> comments.getChildCount() == before + 1);
        assertEquals("Très calme", ((TextView) comments.getChildAt(0).findViewById(R.id.comment_tv)).getText().toString());
        JSONObject newest = picture(TODAY).getJSONArray("comments").getJSONObject(before);
        assertEquals("Très calme", newest.getString("content"));
        assertEquals("", box.getText().toString());
    }

    @Test
    public void emptyBannedAndPicturelessCommentsAreNotSent() throws Exception {
        signIn();
        // no picture chosen yet: the comment error, and the wait closes
        MainActivity none = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) none.findViewById(R.id.comments_et)).setText("Too early");
        none.findViewById(R.id.post_comment_btn).performClick();
        // With no picture chosen the post ends in the comment-error toast, and the progress dialog
        // it raised must be closed again.
        waitFor(() -> none.getString(R.string.text_error_comment).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        MainActivity main = showToday();
        int before = picture(TODAY).getJSONArray("comments").length();
        EditText box = main.findViewById(R.id.comments_et);

        // Whitespace alone counts as empty: the enter-comment toast comes at once, with no wait
        // needed.
        box.setText("   ");
        main.findViewById(R.id.post_comment_btn).performClick();
        assertEquals(main.getString(R.string.text_enter_comment), ShadowToast.getTextOfLatestToast());

        // A comment the app bans is stopped before any request: no wait dialog stays open, and
        // after 300 ms for any stray request to land, the server's count is unchanged.
        box.setText("What an IDIOT");
        main.findViewById(R.id.post_comment_btn).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Thread.sleep(300);
        assertEquals(before, picture(TODAY).getJSONArray("comments").length());
    }

    @Test
    public void guestGetsSignUpOrLoginForCommentLikeAndRegister() {
        MainActivity main = showToday();
        // As a guest, the comment box, like and register each open the same sign-up-or-login
        // dialog; its login button starts SignupActivity with layout extra 2.
        for (int id : new int[]{R.id.comments_et, R.id.like_btn, R.id.register_btn}) {
            main.findViewById(id).performClick();
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.reg_user_btn));
            ShadowDialog.getLatestDialog().findViewById(R.id.login_user_btn).performClick();
            Intent login = shadowOf(main).getNextStartedActivity();
            assertEquals(SignupActivity.class.getName(), login.getComponent().getClassName());
            assertEquals(2, login.getIntExtra("what_layout_extra", 0));
        }
        // The post button gives the please-register toast for a guest.
        main.findViewById(R.id.post_comment_btn).performClick();
        assertEquals(main.getString(R.string.text_please_register_comment), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likeThenUnlikeFollowOnServerAndScreen() throws Exception {
        int user = signIn();
        MainActivity main = showToday();
        TextView count = main.findViewById(R.id.image_likes_count);
        int before = picture(TODAY).getJSONArray("likes").length();

        main.findViewById(R.id.like_btn).performClick();
        // The screen count reaches the server count plus one; the server is then asked directly
        // whether this user likes the picture, 1 meaning yes.
        waitFor(() -> count.getText().toString().equals(String.valueOf(before + 1)));
        JSONObject liked = picture(TODAY);
        assertEquals(before + 1, liked.getJSONArray("likes").length());
        assertEquals(1, api("getLike", "user_id", String.valueOf(user), "pic_id", liked.getString("id")).getInt("result"));

        main.findViewById(R.id.like_btn).performClick();
        // After unliking, a count of zero is shown as an empty text, not "0", so the expected text
        // depends on before: before 0 gives "", before 3 gives "3".
        waitFor(() -> count.getText().toString().equals(before == 0 ? "" : String.valueOf(before)));
        assertEquals(before, picture(TODAY).getJSONArray("likes").length());
    }

    @Test
    public void likeCheckWithServerUnreachableClosesTheWaitWithTheLikeError() throws Exception {
        signIn();
        // A pager from the Popular tab is the second screen whose like button is tried; it is
        // opened while the server is still running, so its picture loads.
        ImagePagerActivity pager = PicturesTest.openPagerFromPopular(0);
        MainActivity main = showToday();
        // A third MainActivity shows today's picture so a comment can be sent from it and the
        // screen destroyed while that request is still failing.
        ActivityController<MainActivity> leaving = Robolectric.buildActivity(MainActivity.class).setup();
        leaving.get().findViewById(R.id.todayBtn).performClick();
        waitFor(() -> TodayTest.shownColour(leaving.get().findViewById(R.id.blessing_image)) == BLUE);
        int port = server.getPort();
        // The port is kept so the finally block can start a new server on it with the sample
        // pictures, leaving the shared server field pointing at a running one.
        server.stop();
        try {
            // a comment that fails after its screen has gone
            ((EditText) leaving.get().findViewById(R.id.comments_et)).setText("Left behind");
            leaving.get().findViewById(R.id.post_comment_btn).performClick();
            // The comment's failure then arrives for a destroyed screen; the sleep and the wait
            // let it come in before the like checks, and the test relies on nothing being thrown.
            leaving.pause().stop().destroy();
            Thread.sleep(500);
            waitFor(() -> true);

            for (Activity screen : new Activity[]{main, pager}) {
                // Reset per screen so the like-error toast checked is the one raised by that
                // screen's tap.
                ShadowToast.reset();
                screen.findViewById(R.id.like_btn).performClick();
                // The latest dialog right after the tap is the like check's wait, which must close
                // once the request fails.
                Dialog wait = ShadowDialog.getLatestDialog();
                waitFor(() -> !wait.isShowing());
                assertEquals(screen.getString(R.string.text_like_error), ShadowToast.getTextOfLatestToast());
            }
        } finally {
            server = new WebApiServer(port, samplePictures());
        }
    }

    @Test
    public void saveWallpaperAndShareUseThePicture() throws Exception {
        MainActivity main = showToday();
        // The path the app is expected to save to; deleting first stops a file from an earlier run
        // passing the test.
        File saved = new File(Environment.getExternalStorageDirectory() + "/DailyConfession", "today.png");
        saved.delete();

        main.findViewById(R.id.save_btn).performClick();
        answerWhenAsked(main, true);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Image saved: " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        Bitmap file = BitmapFactory.decodeFile(saved.getAbsolutePath());
        assertEquals(BLUE, file.getPixel(10, 10) | 0xff000000);

        main.findViewById(R.id.wallpaper_btn).performClick();
        // Wallpaper asks for confirmation first; yes sets the bitmap, which the shadow
        // WallpaperManager keeps under the system flag.
        ShadowDialog.getLatestDialog().findViewById(R.id.set_wallpaper_yes_btn).performClick();
        waitFor(() -> main.getString(R.string.text_set_wallpaper_success).equals(ShadowToast.getTextOfLatestToast()));
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(main)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(BLUE, wallpaper.getPixel(10, 10) | 0xff000000);

        main.findViewById(R.id.share_btn).performClick();
        Intent[] chooser = new Intent[1];
        // The one-element array carries the started intent out of the lambda, since a lambda can
        // only capture effectively final locals.
        waitFor(() -> (chooser[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the real share intent, whose stream must be the URI of the file saved
        // above.
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(saved), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // a reply that is no image: save, wallpaper and share fail and leave no file behind
        String notAnImage = Constants.HOST_URL + Constants.API_GET_ALL_PICS;
        File broken = new File(saved.getParentFile(), "broken.png");
        List<Integer> replies = new ArrayList<>();
        // Each message's what code is recorded on the main thread; messages arrive only once the
        // looper runs, hence the wait before the list is checked.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
            }
        };
        for (Runnable helper : new Runnable[]{new DownloadImageHelper("broken.png", notAnImage, handler),
                new SetImageAsWallpaperHelper("broken.png", notAnImage, handler),
                new ShareImageHelper(main, "broken.png", notAnImage, handler)}) {
            // run is called on the test thread, so each helper's work is over when it returns and
            // the file check needs no wait.
            helper.run();
            assertFalse(broken.exists());
        }
        waitFor(() -> true);
        // One message per helper in helper order: the download helper sends a different code from
        // the wallpaper and share helpers.
        assertEquals(Arrays.asList(13, 14, 14), replies);
    }

    @Test
    public void deniedStorageSavesNothing() {
        MainActivity main = showToday();
        File saved = new File(Environment.getExternalStorageDirectory() + "/DailyConfession", "today.png");
        saved.delete();
        main.findViewById(R.id.save_btn).performClick();
        answerWhenAsked(main, false);
        // Denial toasts at once; the wait after it lets any queued save run, and the file still
        // must not appear.
        assertEquals(main.getString(R.string.permission_deny_msg), ShadowToast.getTextOfLatestToast());
        waitFor(() -> true);
        assertFalse(saved.exists());
    }

    @Test
    public void backReturnsToChooserThenAsksForRatingThenExitsOnSecondPress() {
        MainActivity main = showToday();
        // The first back from a shown picture returns to the Today and Yesterday chooser instead
        // of leaving.
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.typeContainer).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.buttons_block).getVisibility());

        // The next back brings up the rate dialog; after Not now, leaving takes two presses: the
        // first only toasts, the second finishes.
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNotNow).performClick();
        main.onBackPressed();
        assertEquals("Press Again to exit App", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void rateMeBacksOffThreeThenSevenThenThirtyDaysUntilRated() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences rate = main.getSharedPreferences("PREF_RATE_APP", Context.MODE_PRIVATE);
        // Dates are written in the dd-MMM-yyyy English form the app is expected to read back.
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        // Each step stores a last-shown date exactly step[0] days ago with that same gap; back
        // must then show the dialog and raise the gap, 3 to 7, 7 to 30, while 30 stays 30.
        for (int[] step : new int[][]{{3, 7}, {7, 30}, {30, 30}}) {
            // 86400000 ms is one day; the long literal keeps the product from overflowing int,
            // since 30 days is 2,592,000,000 ms, above Integer.MAX_VALUE.
            Date shown = new Date(System.currentTimeMillis() - step[0] * 86400000L);
            rate.edit().putString("rate_app_date", format.format(shown)).putInt("diff_to_show_dialog", step[0]).commit();
            main.onBackPressed();
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnRateApp));
            assertEquals(step[1], rate.getInt("diff_to_show_dialog", 0));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Rating starts an ACTION_VIEW intent, and after that a single back finishes the activity
        // with no dialog or second-press toast.
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRateApp).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuTogglesRightBlockAndArchiveOpensArchives() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View rightBlock = main.findViewById(R.id.right_block);
        main.findViewById(R.id.menu_btn).performClick();
        assertEquals(View.VISIBLE, rightBlock.getVisibility());
        main.findViewById(R.id.menu_btn).performClick();
        assertEquals(View.GONE, rightBlock.getVisibility());

        main.findViewById(R.id.archive_btn).performClick();
        assertEquals(ArchiveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Signing in after the activity is built is enough: register now opens SignupActivity with
        // layout extra 3, where the guest path used 2.
        signIn();
        main.findViewById(R.id.register_btn).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(3, profile.getIntExtra("what_layout_extra", 0));
    }
}
