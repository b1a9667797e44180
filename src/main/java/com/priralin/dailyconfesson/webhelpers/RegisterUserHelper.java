/*
 * Registers a new account by posting a multipart form to the registration endpoint from whatever
 * thread runs it, then reports the outcome to the caller's Handler. run() builds the username,
 * password, email and avatar parts, makes sure a default avatar file exists in the DailyConfession
 * folder on external storage, and executes the POST. The inner response handler runs inside that
 * call on the same thread, parses the JSON reply and stores the new user locally on success. Each
 * outcome dismisses the supplied ProgressDialog and sends 1, 21 with the server's error text, or
 * -2 for an exception or an unparseable reply.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.DatabaseHelper;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.util.JsonParserRegister;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RegisterUserHelper implements Runnable {

	private String mUsername;
	private String mPassword;
	private String mEmail;
	private Uri mImageUri;

	private ProgressDialog mProgressDialog;

	/**
	 * Assigned at the start of run(), so each run works with a fresh client.
	 */
	private DefaultHttpClient mHttpClient;

	private Handler mRespHandler;

	public RegisterUserHelper(String username, String password, String email,
			Uri avatarFileUri, ProgressDialog pd, Handler respHandler) {
		mUsername = username;
		mPassword = password;
		mEmail = email;
		mImageUri = avatarFileUri;

		mProgressDialog = pd;
		mRespHandler = respHandler;
	}

	@Override
	public void run() {

		mHttpClient = new DefaultHttpClient();

		try {
			HttpPost httppost = new HttpPost(Constants.HOST_URL
					+ Constants.API_REGISTRATION);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// Browser-compatible mode writes each part with only Content-Disposition and
			// Content-Type headers.
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			builder.addTextBody("User[username]", mUsername);
			builder.addTextBody("User[password]", mPassword);
			builder.addTextBody("User[email]", mEmail);

			// When a chosen image is given it becomes the avatar part; the default avatar file is
			// still ensured on disk in this branch but is not attached.
			if (mImageUri != null) {
				// An error resolving the Uri, or reading the file when execute writes the entity,
				// ends in the catch below, which sends -2.
				String path = Helper.uriToPath(mImageUri);
				File imgFile = new File(path);
				builder.addPart("User[avatar]", new FileBody(imgFile));

				// Now check if the default user avatar exist or this or not.
				File defaultUserAvatarDir = new File(
						Environment.getExternalStorageDirectory()
								+ File.separator
								+ "DailyConfession");
				if (!defaultUserAvatarDir.exists()) {
					defaultUserAvatarDir.mkdir();
				}

				// Now create the user_default.png file if does not exists
				File defaultUserAvatarFile = new File(
						defaultUserAvatarDir.getAbsolutePath() + File.separator
								+ "user_default.png");

				if (!defaultUserAvatarFile.exists()) {
					Helper.saveDefaultAvatar(defaultUserAvatarFile
							.getAbsolutePath());
				}

			} else {

				// Now check if the default user avatar exist or this or not
				File defaultUserAvatarDir = new File(
						Environment.getExternalStorageDirectory()
								+ File.separator
								+ "DailyConfession");
				if (!defaultUserAvatarDir.exists()) {
					defaultUserAvatarDir.mkdir();
				}

				// Now create the user_default.png file if does not exists
				File defaultUserAvatarFile = new File(
						defaultUserAvatarDir.getAbsolutePath() + File.separator
								+ "user_default.png");

				// The FileBody is built before the file is known to exist, and both branches
				// attach it; when the file is missing, saveDefaultAvatar writes it first so there
				// is content when execute writes the entity.
				FileBody fileBody = new FileBody(defaultUserAvatarFile);
				if (defaultUserAvatarFile.exists()) {
					builder.addPart("User[avatar]", fileBody);
				} else {
					Helper.saveDefaultAvatar(defaultUserAvatarFile
							.getAbsolutePath());
					builder.addPart("User[avatar]", fileBody);
				}

			}

			HttpEntity httpEntity = builder.build();

			httppost.setEntity(httpEntity);

			// execute blocks on this thread and calls the response handler with the reply before
			// returning; an IOException thrown inside the handler propagates out of execute into
			// the catch below.
			mHttpClient.execute(httppost, new UserRegisterResponseHandler());
		} catch (Exception e) {
			// Any failure building or sending the request, including errors raised in the response
			// handler, dismisses the dialog and sends -2.
			mProgressDialog.dismiss();
			e.printStackTrace();
			mRespHandler.sendEmptyMessage(-2);
		}

	}

	/**
	 * Turns the HTTP reply into a Handler message; it returns null because results travel through
	 * mRespHandler, not through execute's return value.
	 */
	private class UserRegisterResponseHandler implements
			ResponseHandler<Object> {

		@Override
		public Object handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {

			HttpEntity responseEntity = response.getEntity();

			// The whole body is read into a string before parsing; a read error propagates to
			// run()'s catch.
			String responseStr = EntityUtils.toString(responseEntity);
			System.out.println("=== responseStr : " + responseStr);

			JsonParserRegister jsonParserRegister = new JsonParserRegister(
					responseStr);
			JSONObject jObject = jsonParserRegister.getJSONObject();
			// A null object from JsonParserRegister is reported as -2 without reading any fields.
			if (jObject != null) {
				parseJson(jObject);
			} else {
				// Handle parsing error
				mProgressDialog.dismiss();
				mRespHandler.sendEmptyMessage(-2);
			}
			return null;
		}

		private void parseJson(JSONObject jObject) {
			System.out.println("==== parseJson REsponse : "
					+ jObject.toString());

			try {
				// A missing or non-integer "result" throws and is reported as -2 by the catch
				// below.
				int result = jObject.getInt("result");
				// Only result 1 counts as success; any other value is treated as a rejection whose
				// text is read from "error_msg".
				if (result == 1) {
					int user_id = jObject.getInt("user_id");
					CurrentUser user = new CurrentUser(user_id, mUsername,
							mEmail);
					// Save it into the local database
					DatabaseHelper.getInstance().addNewUser(user);
					// The user is saved locally before the dialog is dismissed and 1 is sent, so
					// the record already exists when message 1 arrives.
					mProgressDialog.dismiss();
					mRespHandler.sendEmptyMessage(1);
				} else {
					String errorMsg = jObject.getString("error_msg");
					mProgressDialog.dismiss();

					// The message carries the server's error string in obj under what 21.
					Message msg = mRespHandler.obtainMessage();
					msg.what = 21;
					msg.obj = errorMsg;
					mRespHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				// A JSON or database error here dismisses the dialog and sends -2.
				mProgressDialog.dismiss();
				e.printStackTrace();
				mRespHandler.sendEmptyMessage(-2);
			}

		}
	}
}
