/*
 * Removes the current user's like from a picture by posting user_id and pic_id as a URL-encoded
 * form to the unlike endpoint, then reports the outcome to a Handler. run() builds and executes
 * the request on the calling thread, and the inner response handler parses the JSON reply inside
 * that execute call. The Handler gets 28 when "result" is 1, and 29 when it is 0, when the reply
 * cannot be read, or when any exception occurs.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;

import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.CurrentUser;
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
import org.json.JSONObject;

public class UnlikePictureHelper implements Runnable {

	private BlessingPicture mBlessingPicture;

	private Handler mResponseHandler;
	private CurrentUser mCurrentUser;

	public UnlikePictureHelper(BlessingPicture blessingPicture,
			CurrentUser currentUser, Handler handler) {
		mBlessingPicture = blessingPicture;
		mResponseHandler = handler;
		mCurrentUser = currentUser;
	}

	@Override
	public void run() {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(Constants.HOST_URL
				+ Constants.API_UNLIKE);
		try {
			// Capacity 2 matches the two fields sent.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			// The user's id is converted to text with String.valueOf, while the picture id is
			// passed through as a string.
			nameValuePairs.add(new BasicNameValuePair("user_id",
					String.valueOf(mCurrentUser.getId())));
			nameValuePairs.add(new BasicNameValuePair("pic_id",
					mBlessingPicture.getId()));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// execute calls the response handler on this thread; an IOException from it or from
			// the request itself reaches the catch below and sends 29.
			httpClient.execute(httpPost, new UnlikePictureResponseHandler());
		} catch (Exception e) {
			e.printStackTrace();
			mResponseHandler.sendEmptyMessage(29);
		}
	}

	// Handles the response from the unlike picture request
	private class UnlikePictureResponseHandler implements ResponseHandler<Object> {

		@Override
		public Object handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			// Get the response entity
			HttpEntity resEntity = response.getEntity();
			JsonParser parser = new JsonParser(resEntity);
			// If JsonParser yields null, getInt in parseJSON throws a NullPointerException that
			// its catch turns into 29.
			parseJSON(parser.getJSONObject());
			return null;
		}

		// Parses the JSONObject in response
		private void parseJSON(JSONObject responseJSON) {
			try {
				int result = responseJSON.getInt("result");
				// Only 0 and 1 are handled; any other result value sends no message at all.
				if (result == 0) {
					mResponseHandler.sendEmptyMessage(29);
					return;
				} else if (result == 1) {
					mResponseHandler.sendEmptyMessage(28);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mResponseHandler.sendEmptyMessage(29);
			}
		}
	}

}
