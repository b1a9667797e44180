/*
 * Robolectric tests that drive SignupActivity's sign-up, login and profile forms against the test
 * web API reached through the inherited api helper. Helpers fill and submit the forms, read the
 * shown avatar's centre pixel and download the avatar the server stored. Each test waits with
 * waitFor for the replies, which arrive later, then checks the screen, DatabaseHelper's local user
 * and the server's records. Names carry a System.nanoTime suffix, so users from earlier tests or
 * runs never clash with new ones.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

/**
 * NATIVE graphics makes bitmaps real, so getPixel and compress return actual colours and bytes;
 * avatarColour and the avatar comparison depend on this.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsTest extends AppTestBase {

    /**
     * The form number goes into what_layout_extra: these tests use 1 for sign-up and 2 for login.
     * setup() takes the activity through create, start and resume.
     */
    static SignupActivity openForm(int form) {
        Intent intent = new Intent().putExtra("what_layout_extra", form);
        return Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
    }

    static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns 0 while the avatar holds no bitmap. 0 is also the colour of a transparent pixel, so
     * callers take any non-zero value to mean an avatar is shown.
     */
    static int avatarColour(SignupActivity signup) {
        ImageView avatar = signup.findViewById(R.id.profile_avatar_view);
        if (!(avatar.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Asks getAvatar for the stored file name, then downloads AVATARS_URL plus that name and
     * returns the raw bytes.
     */
    static byte[] serverAvatar(int userId) throws Exception {
        String name = api("getAvatar", "user_id", String.valueOf(userId)).getString("avatar");
        try (InputStream in = new URL(com.priralin.dailyconfesson.util.Constants.AVATARS_URL + name).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Fills the sign-up form and sends it; returns the name used. */
    static String register(SignupActivity signup, String password, String rePassword) {
        // The non-ASCII ë tests UTF-8 handling end to end, and the nanoTime suffix makes every
        // call's name new.
        String name = "Zoë" + System.nanoTime();
        fill(signup, R.id.signup_username_et, name);
        fill(signup, R.id.signup_password_et, password);
        fill(signup, R.id.signup_re_password_et, rePassword);
        // Checked before the click, because the click may raise the storage permission request;
        // only when the permission was not yet granted does the test answer that request with a
        // grant.
        boolean asks = signup.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        signup.findViewById(R.id.signup_ok_btn).performClick();
        if (asks) {
            TodayActionsTest.answerWhenAsked(signup, true);
        }
        return name;
    }

    @Test
    public void registerWithPickedAvatarOpensProfileWithIt() throws Exception {
        // A 40x40 solid red PNG in a temp file is the image the test picks. Every pixel is red, so
        // checking only the centre pixel later is enough.
        File picked = File.createTempFile("avatar", ".png");
        picked.deleteOnExit();
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SignupActivity signup = openForm(1);
        signup.findViewById(R.id.signup_avatar_btn).performClick();
        // The avatar button must start an ACTION_PICK activity; its result is then handed back as
        // if the user had chosen the temp file.
        Intent pick = shadowOf(signup).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(signup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        String name = register(signup, "café9", "café9");
        // The picked red image appears only once registration has finished and the profile has
        // loaded that avatar.
        waitFor(() -> avatarColour(signup) == Color.RED);
        assertEquals(View.VISIBLE, signup.findViewById(R.id.profile_user_layout).getVisibility());
        assertEquals(name, ((TextView) signup.findViewById(R.id.profile_username)).getText().toString());
        int id = DatabaseHelper.getInstance().getCurrentUser().getId();
        // The id stored locally must equal the user_id the server returns when logging in with the
        // same name and password.
        assertEquals(id, api("authorization", "username", name, "password", "café9").getInt("user_id"));
        // The server must hold exactly the picked file's bytes, not a re-encoded copy.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), serverAvatar(id));
    }

    @Test
    public void registerWithoutAvatarSendsTheDefaultOne() throws Exception {
        SignupActivity signup = openForm(1);
        String name = register(signup, "pass2", "pass2");
        // With no picked image, an avatar must still appear; the server must then have a non-empty
        // file for that user.
        waitFor(() -> avatarColour(signup) != 0);
        assertEquals(name, DatabaseHelper.getInstance().getCurrentUser().getUsername());
        byte[] avatar = serverAvatar(DatabaseHelper.getInstance().getCurrentUser().getId());
        assertTrue(avatar.length > 0);
    }

    @Test
    public void badSignUpsRegisterNobody() throws Exception {
        SignupActivity signup = openForm(1);
        // An empty confirmation gives the fill_all_inputs toast and a mismatch gives
        // passwords_not_match. Neither reaches the server, so logging in with the name gives
        // result 0.
        String name = register(signup, "pass3", "");
        assertEquals(signup.getString(R.string.text_fill_all_inputs), ShadowToast.getTextOfLatestToast());
        register(signup, "pass3", "other");
        assertEquals(signup.getString(R.string.text_passwords_not_match), ShadowToast.getTextOfLatestToast());
        assertEquals(0, api("authorization", "username", name, "password", "pass3").getInt("result"));

        String taken = "taken" + System.nanoTime();
        // Registers the name straight through the API first, so the form's attempt meets a name
        // already taken.
        api("registration", "User[username]", taken, "User[password]", "first");
        fill(signup, R.id.signup_username_et, taken);
        fill(signup, R.id.signup_password_et, "second");
        fill(signup, R.id.signup_re_password_et, "second");
        signup.findViewById(R.id.signup_ok_btn).performClick();
        // The server's refusal arrives as a toast. No local user is stored, and the second
        // password cannot log in.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("already taken"));
        assertFalse(DatabaseHelper.getInstance().hasCurrentUser());
        assertEquals(0, api("authorization", "username", taken, "password", "second").getInt("result"));
    }

    @Test
    public void loginOpensProfileAndWrongPasswordIsRefused() throws Exception {
        SignupActivity first = openForm(1);
        String name = register(first, "café9", "café9");
        waitFor(() -> avatarColour(first) != 0);
        // Clears the local user so the login form starts signed out.
        DatabaseHelper.getInstance().deleteUser();

        SignupActivity login = openForm(2);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_user_layout).getVisibility());
        fill(login, R.id.login_username_et, name);
        // "cafè9" differs from the registered "café9" only in the accent, so it must be refused
        // with the login_error toast and leave no local user.
        fill(login, R.id.login_password_et, "cafè9");
        login.findViewById(R.id.login_ok_btn).performClick();
        waitFor(() -> login.getString(R.string.text_login_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(DatabaseHelper.getInstance().hasCurrentUser());

        fill(login, R.id.login_password_et, "café9");
        login.findViewById(R.id.login_ok_btn).performClick();
        waitFor(() -> avatarColour(login) != 0);
        assertEquals(View.VISIBLE, login.findViewById(R.id.profile_user_layout).getVisibility());
        assertEquals(name, DatabaseHelper.getInstance().getCurrentUser().getUsername());

        // looking the user up, signed in and out, leaves no cursor open
        ShadowCloseGuard.reset();
        DatabaseHelper.getInstance().hasCurrentUser();
        DatabaseHelper.getInstance().getCurrentUser();
        DatabaseHelper.getInstance().deleteUser();
        DatabaseHelper.getInstance().hasCurrentUser();
        DatabaseHelper.getInstance().getCurrentUser();
        // The reset just before these calls drops errors recorded by earlier steps, so only these
        // five lookups are checked.
        assertEquals(Collections.emptyList(), ShadowCloseGuard.getErrors());
    }

    @Test
    public void profileShowsCachedAvatarAndLogOutSignsOut() throws Exception {
        SignupActivity first = openForm(1);
        register(first, "pw", "pw");
        waitFor(() -> avatarColour(first) != 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a user stored, the register button opens SignupActivity as a profile. The avatar
        // comes from the local copy and is checked at once, without waitFor.
        main.findViewById(R.id.register_btn).performClick();
        SignupActivity profile = Robolectric.buildActivity(SignupActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(avatarColour(profile) != 0);

        // Logout must finish the activity and clear the local user. A like on MainActivity then
        // shows the dialog with the register button.
        profile.findViewById(R.id.profile_logout_btn).performClick();
        assertTrue(profile.isFinishing());
        assertFalse(DatabaseHelper.getInstance().hasCurrentUser());
        main.findViewById(R.id.like_btn).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.reg_user_btn));
    }
}
