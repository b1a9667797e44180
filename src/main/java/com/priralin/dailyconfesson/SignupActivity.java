/*
 * Runs one screen that shows a signup form, a login form or the current user's profile, picked by
 * an int intent extra. Clicks on the six buttons all go through onClick. Login and signup first
 * check their inputs, then open a progress dialog that cannot be cancelled and start a helper
 * runnable on a new thread. Each helper reports back through SignupResponseHandler, which is
 * created on the main thread, so replies are handled there. A successful login or registration
 * switches to the profile view and starts an avatar fetch, whose path is cached in shared
 * preferences for later visits. Signup first asks for storage permission through
 * PermissionFragment, and sends along any image picked for the avatar.
 */
package com.priralin.dailyconfesson;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.permision.PermissionFragment;
import com.priralin.dailyconfesson.permision.PermissionListener;
import com.priralin.dailyconfesson.webhelpers.GetAvatarHelper;
import com.priralin.dailyconfesson.webhelpers.LoginUserHelper;
import com.priralin.dailyconfesson.webhelpers.RegisterUserHelper;

public class SignupActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Only one of these containers is made visible in onCreate; onRegistrationSuccess hides the
     * two forms and shows the profile.
     */
    private LinearLayout mLoginContainer;
    private LinearLayout mSignupContainer;
    private LinearLayout mProfileContainer;

    private Button mLoginOkBtn;
    private Button mLoginCancelBtn;

    private Button mSignupOkBtn;
    private Button mSignupCancelBtn;
    private Button mSignupAvatarBtn;

    private Button mLogoutBtn;

    private EditText mLoginUsernameEt;
    private EditText mLoginPasswordEt;

    private EditText mSignupUsernameEt;
    private EditText mSignupPasswordEt;
    private EditText mSignupRePasswordEt;

    private ImageView mAvatarView;
    private ImageView mProfileAvatarView;

    private TextView mProfileUsernameTv;

    /**
     * Replaced by every prepareAndShowProgressDialog call, so closeProgressDialog only reaches the
     * most recently created dialog.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Shared by every helper thread; they post coded messages to it rather than touching views
     * themselves.
     */
    private SignupResponseHandler mRespHandler;

    /**
     * Matched in onActivityResult to tell the image pick apart from other results.
     */
    private static final int REQUEST_PICK_IMAGE = 1;

    /**
     * Stays null until a pick returns RESULT_OK, and is then passed unchanged to
     * RegisterUserHelper.
     */
    private Uri mImageUri;

    /* Asking user for storage permission */
    PermissionFragment permissionFragment;



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);

        mLoginContainer = (LinearLayout) findViewById(R.id.login_user_layout);
        mSignupContainer = (LinearLayout) findViewById(R.id.reg_user_layout);
        mProfileContainer = (LinearLayout) findViewById(R.id.profile_user_layout);

        mLoginOkBtn = (Button) findViewById(R.id.login_ok_btn);
        mLoginCancelBtn = (Button) findViewById(R.id.login_cancel_btn);
        mSignupOkBtn = (Button) findViewById(R.id.signup_ok_btn);
        mSignupCancelBtn = (Button) findViewById(R.id.signup_cancel_btn);
        mSignupAvatarBtn = (Button) findViewById(R.id.signup_avatar_btn);
        mLogoutBtn = (Button) findViewById(R.id.profile_logout_btn);

        mLoginUsernameEt = (EditText) findViewById(R.id.login_username_et);
        mLoginPasswordEt = (EditText) findViewById(R.id.login_password_et);

        mSignupUsernameEt = (EditText) findViewById(R.id.signup_username_et);
        mSignupPasswordEt = (EditText) findViewById(R.id.signup_password_et);
        mSignupRePasswordEt = (EditText) findViewById(R.id.signup_re_password_et);

        mAvatarView = (ImageView) findViewById(R.id.signup_avatar_view);
        mProfileAvatarView = (ImageView) findViewById(R.id.profile_avatar_view);

        mProfileUsernameTv = (TextView) findViewById(R.id.profile_username);

        mLoginOkBtn.setOnClickListener(this);
        mLoginCancelBtn.setOnClickListener(this);
        mSignupOkBtn.setOnClickListener(this);
        mSignupCancelBtn.setOnClickListener(this);
        mSignupAvatarBtn.setOnClickListener(this);
        mLogoutBtn.setOnClickListener(this);

        mRespHandler = new SignupResponseHandler();

        // Set which form to show
        Intent i = getIntent();
        // A missing extra defaults to 1, the signup form; a value other than 1, 2 or 3 matches no
        // case, so no container is made visible here.
        int formID = i.getIntExtra("what_layout_extra", 1);

        switch (formID) {

            case 1:
                mSignupContainer.setVisibility(View.VISIBLE);
                break;
            case 2:
                mLoginContainer.setVisibility(View.VISIBLE);
                break;
            case 3:
                mProfileContainer.setVisibility(View.VISIBLE);
                // The profile branch reads the stored user directly, so it expects a current user
                // to already exist in DatabaseHelper.
                CurrentUser user = DatabaseHelper.getInstance().getCurrentUser();
                mProfileUsernameTv.setText(user.getUsername());

                SharedPreferences sharedPreferences = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
                // A path cached by an earlier fetch is decoded right away; otherwise a fetch runs
                // behind the progress dialog until message 34 or 33 closes it.
                if(sharedPreferences.contains("key_user_avatar_url")) {
                    String avatarPath = sharedPreferences.getString("key_user_avatar_url", "");
                    setUserAvatar(avatarPath);
                }
                else {
                    prepareAndShowProgressDialog();
                    GetAvatarHelper avatarHelper = new GetAvatarHelper(mRespHandler);
                    new Thread(avatarHelper).start();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.login_ok_btn:
                login();
                break;
            case R.id.login_cancel_btn:
                finish();
                break;
            case R.id.signup_ok_btn:
                // Registration only goes ahead once WRITE_EXTERNAL_STORAGE is granted, either
                // right now or later through the fragment's grant callback.
                boolean permissionAllowed   = ( ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED );

                if (!permissionAllowed) {
                    permissionFragment = new PermissionFragment(new PermissionListener() {
                        @Override
                        public void onPermissionGrant() {
                            signUp();
                        }

                        @Override
                        public void onPermissionDeny() {
                            Toast.makeText(SignupActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
                        }
                    });
                    permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
                }
                else {
                    signUp();
                }
                break;
            case R.id.signup_cancel_btn:
                finish();
                break;
            case R.id.signup_avatar_btn:
                startImagePickerActivity();
                break;
            case R.id.profile_logout_btn:
                // Logging out deletes the stored user and closes the screen, without changing the
                // cached avatar preference.
                DatabaseHelper dbHelper = DatabaseHelper.getInstance();
                dbHelper.deleteUser();
                finish();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Keeps only the low 16 bits of the request code, so the activity and the fragment both
        // receive it with the upper bits cleared.
        int fragmentRequestCode = requestCode & 0xffff;
        super.onRequestPermissionsResult(fragmentRequestCode, permissions, grantResults);
        if (this.permissionFragment != null) {
            this.permissionFragment.onRequestPermissionsResult(fragmentRequestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled pick leaves both the earlier mImageUri and the preview unchanged.
        if(requestCode == REQUEST_PICK_IMAGE) {

            if(resultCode == RESULT_OK) {
                mImageUri = data.getData();
                mAvatarView.setImageURI(mImageUri);
            }
        }
    }

    private void startImagePickerActivity() {

        // Asks the system for an image from external media; the result comes back in
        // onActivityResult under REQUEST_PICK_IMAGE.
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickIntent, REQUEST_PICK_IMAGE);
    }

    private void login() {

        // Both fields are trimmed, so input made only of spaces counts as empty and is rejected
        // below.
        String username = mLoginUsernameEt.getText().toString().trim();
        String password = mLoginPasswordEt.getText().toString().trim();

        if(username.length() == 0 || password.length() == 0) {
            Toast.makeText(this, getString(R.string.text_fill_all_inputs), Toast.LENGTH_SHORT).show();
            return;
        }

        prepareAndShowProgressDialog();

        LoginUserHelper loginHelper = new LoginUserHelper(username, password, mRespHandler);
        new Thread(loginHelper).start();
    }

    private void signUp() {

        String username = mSignupUsernameEt.getText().toString().trim();
        String password = mSignupPasswordEt.getText().toString().trim();
        String rePassword = mSignupRePasswordEt.getText().toString().trim();
        String email = username + "@mail.com";

        // The empty check runs before the match check, so a blank confirmation shows the
        // fill-all-inputs toast, not the mismatch one.
        if(username.length() == 0 || password.length() == 0 || rePassword.length() == 0) {
            Toast.makeText(this, getString(R.string.text_fill_all_inputs), Toast.LENGTH_SHORT).show();
            return;
        }


        if(!password.equals(rePassword)) {
            Toast.makeText(this, getString(R.string.text_passwords_not_match), Toast.LENGTH_SHORT).show();
            return;
        }

        prepareAndShowProgressDialog();

        // The helper gets the dialog itself as well as the handler, along with the picked image
        // URI, which may be null.
        RegisterUserHelper registerUserHelper = new RegisterUserHelper(username, password, email, mImageUri, mProgressDialog, mRespHandler);
        new Thread(registerUserHelper).start();
    }

    private void prepareAndShowProgressDialog() {

        // A fresh dialog is built each time, and it cannot be cancelled by back or by a tap
        // outside, so the user waits until a handler message closes it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.text_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * Used for both registration and login success; it moves to the profile view and chains an
     * avatar fetch behind a new progress dialog.
     */
    private void onRegistrationSuccess(int textResourceId) {

        Toast.makeText(this, getString(textResourceId), Toast.LENGTH_SHORT).show();

        mLoginContainer.setVisibility(View.GONE);
        mSignupContainer.setVisibility(View.GONE);
        mProfileContainer.setVisibility(View.VISIBLE);

        CurrentUser user = DatabaseHelper.getInstance().getCurrentUser();
        mProfileUsernameTv.setText(user.getUsername());

        prepareAndShowProgressDialog();
        GetAvatarHelper avatarHelper = new GetAvatarHelper(mRespHandler);
        new Thread(avatarHelper).start();
    }

    private void onRegistrationError(int textResourceId) {

        Toast.makeText(this, getString(textResourceId), Toast.LENGTH_SHORT).show();
    }

    /**
     * BitmapFactory.decodeFile returns null when the path cannot be decoded, and passing null to
     * setImageBitmap leaves the view with no image.
     */
    private void setUserAvatar(String path) {

        Bitmap avatarBitmap = BitmapFactory.decodeFile(path);
        mProfileAvatarView.setImageBitmap(avatarBitmap);
    }

    private void closeProgressDialog() {

        // Does nothing when no dialog has been created yet or the current one is already closed.
        if(mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    /**
     * Created in onCreate on the main thread, so handleMessage runs on the main looper, where
     * views may be changed.
     */
    private class SignupResponseHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // A reply that comes after this screen is destroyed (rotated or closed) has no window
            // left to show or close a dialog in.
            if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                return;
            }

            // Codes and payloads come from the helper threads; an unknown code falls to default
            // and is ignored.
            switch (msg.what) {

                // user registered
                case 1:
                    onRegistrationSuccess(R.string.text_user_registered);
                    break;
                // registration error
                case -2:
                    onRegistrationError(R.string.text_error_on_registration);
                    break;

                // text message from the helper
                case 21:
                    String text = (String) msg.obj;
                    Toast.makeText(SignupActivity.this, text, Toast.LENGTH_SHORT).show();
                    break;

                // login success
                case 22:
                    closeProgressDialog();
                    onRegistrationSuccess(R.string.text_login_success);
                    break;
                // login error
                case 23:
                    closeProgressDialog();
                    onRegistrationError(R.string.text_login_error);
                    break;

                // avatar received
                case 34:
                    // The payload is treated as a local file path, since setUserAvatar decodes it
                    // with decodeFile; it is saved under the key that onCreate checks on later
                    // visits.
                    String photoUrl = (String) msg.obj;
                    SharedPreferences prefs = DailyVersesApplication.getContext().getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("key_user_avatar_url", photoUrl);
                    // commit writes synchronously, so the path is stored before the avatar is
                    // shown.
                    editor.commit();

                    setUserAvatar(photoUrl);
                    closeProgressDialog();
                    break;

                // no avatar to receive
                case 33:
                    closeProgressDialog();
                    break;

                default:
                    break;

            }
        }
    }
}
