/*
 * Fetches the blessing picture for a show date and time by posting both as a URL-encoded form,
 * then builds a BlessingPicture from the JSON reply and hands it to a Handler. run() executes the
 * request on the calling thread, and the inner handler parses the reply inside that execute call.
 * The picture's id and filename are required, while its comments and likes are read best-effort: a
 * malformed list keeps the entries parsed before the error. Success sends 24 with the picture in
 * msg.obj; a 0 result or any other failure sends 25.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.CommentUser;
import com.priralin.dailyconfesson.model.Like;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateBlessingPictureHelper implements Runnable {

	private String mShowDate;
	private String mShowTime;

	private Handler mRespHandler;

	public UpdateBlessingPictureHelper(String showDate, String showTime,
			Handler handler) {
		mShowDate = showDate;
		mShowTime = showTime;
		mRespHandler = handler;
	}

	@Override
	public void run() {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(Constants.HOST_URL
				+ Constants.API_BLESSING_PICTURE);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair(
					"show_date", mShowDate));
			nameValuePairs.add(new BasicNameValuePair(
					"show_time", mShowTime));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// The response handler runs on this thread inside execute; an IOException from it or
			// the request reaches the catch below and sends 25.
			httpClient.execute(httpPost, new BlessingPictureResponseHandler());
		} catch (Exception e) {
			e.printStackTrace();
			mRespHandler.sendEmptyMessage(25);
		}
	}

	// Handles the response from download blessing picture request
	private class BlessingPictureResponseHandler implements ResponseHandler<Object> {

		@Override
		public Object handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			// Get the response entity
			HttpEntity resEntity = response.getEntity();
			JsonParser parser = new JsonParser(resEntity);
			// A null object from JsonParser makes getInt throw, which the catch in parseJSON turns
			// into 25.
			parseJSON(parser.getJSONObject());
			return null;
		}

		// Parses the JSONObject in response
		private void parseJSON(JSONObject responseJSON) {
			try {
				int result = responseJSON.getInt("result");
				// Only 0 is treated as a refusal; any other result value goes on to read "pic".
				if (result == 0) {
					mRespHandler.sendEmptyMessage(25);
					return;
				}

				// Now get the Blessing picture
				JSONObject picJSONObject = responseJSON
						.getJSONObject("pic");
				// id and filename are required; if either is missing the outer catch sends 25.
				String picId = picJSONObject.getString("id");
				String fileName = picJSONObject.getString("filename");

				// Get comments
				ArrayList<Comment> comments = new ArrayList<Comment>();
				// This inner try keeps a missing or malformed comments array from dropping the
				// picture, and parsing stops at the first bad entry. Example: with three comments
				// where the third lacks "user", the list holds the first two.
				try {
					JSONArray commentsJSONArray = picJSONObject
							.getJSONArray("comments");
					for (int i = 0; i < commentsJSONArray.length(); i++) {
						JSONObject commentJSON = commentsJSONArray
								.getJSONObject(i);

						String commentContent = commentJSON
								.getString("content");
						String commentTime = commentJSON
								.getString("create_time");

						String commentStatus = commentJSON
								.getString("status");

						JSONObject commentUserJSON = commentJSON
								.getJSONObject("user");
						String commentUsername = commentUserJSON
								.getString("username");
						String commentUserAvatar = commentUserJSON
								.getString("avatar");

						// The avatar value is appended to Constants.AVATARS_URL to form a full
						// URL.
						CommentUser commentUser = new CommentUser(
								commentUsername, Constants.AVATARS_URL
										+ commentUserAvatar);
						Comment comment = new Comment(commentContent,
								commentTime, commentStatus, commentUser);
						comments.add(comment);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Get the likes
				ArrayList<Like> likes = new ArrayList<Like>();
				// Likes follow the same best-effort rule; a missing "likes" array leaves the list
				// empty.
				try {
					JSONArray likesJSONArray = picJSONObject
							.getJSONArray("likes");
					for (int i = 0; i < likesJSONArray.length(); i++) {
						JSONObject likeJSON = likesJSONArray.getJSONObject(i);
						String likeId = likeJSON.getString("id");
						likes.add(new Like(likeId));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The image URL is Constants.PICS_URL plus the filename, and the show date and
				// time are taken from the request, not from the reply.
				BlessingPicture pic = new BlessingPicture(picId, fileName,
						Constants.PICS_URL + fileName, mShowDate, mShowTime,
						comments, likes);

				// Deliver the Blessing picture through the handler
				Message msg = mRespHandler.obtainMessage();
				// The built picture travels in obj under what 24.
				msg.obj = pic;
				msg.what = 24;
				mRespHandler.sendMessage(msg);
			} catch (Exception e) {
				// Any other JSON error, such as a missing "pic" object, sends 25 and no picture.
				e.printStackTrace();
				mRespHandler.sendEmptyMessage(25);
			}
		}
	}
}
