/*
 * Posts a comment to the server and reports the outcome to a Handler as an empty message. run()
 * form-encodes the user id, picture id and comment text, executes the POST, and passes the reply
 * to the inner response handler. That handler reads the integer "result" field from the JSON body
 * and sends 7 for 1 or 6 for 0. An exception on the request or while reading the reply also sends
 * 6, and run() blocks until the reply has been handled.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;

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

public class AddCommentHelper implements Runnable {
	
	/**
	 * Request values and the reply target, fixed at construction; the three strings are sent as
	 * user_id, pic_id and content.
	 */
	private String mUserId;
	private String mPictureId;
	private String mComment;
	private Handler mRespHandler;
	
	public AddCommentHelper(String userId, String pictureId, String comment, Handler respHandler) {
		this.mUserId = userId;
		this.mPictureId = pictureId;
		this.mComment = comment;
		this.mRespHandler = respHandler;
	}

	@Override
	public void run() {
		HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(Constants.HOST_URL + Constants.API_ADD_COMMENT);

	    try {
	        // Add your data
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("user_id", mUserId));
	        nameValuePairs.add(new BasicNameValuePair("pic_id", mPictureId));
	        nameValuePairs.add(new BasicNameValuePair("content", mComment));
	        // UrlEncodedFormEntity sends the pairs as an application/x-www-form-urlencoded body.
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	        // Execute HTTP Post Request
	        ResponseHandler<Object> responseHandler = new AddCommentResponseHandler();
	        // execute calls handleResponse on this thread before returning, so every message for
	        // this reply is sent before the connection manager is shut down below.
	        httpclient.execute(httppost, responseHandler);

	    } catch (Exception e) {
	    	e.printStackTrace();
	    	mRespHandler.sendEmptyMessage(6);
	    }
	    // Runs after both success and a caught failure; a new client is made for each run.
	    httpclient.getConnectionManager().shutdown();
	}
	
	private class AddCommentResponseHandler implements ResponseHandler<Object> {

		@Override
		public Object handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			HttpEntity entity = response.getEntity();

			JsonParser jsonParser = new JsonParser(entity);
			
			JSONObject json = jsonParser.getJSONObject();
			
			parseJSON(json);
		    
		    return null;
		}

		private void parseJSON(JSONObject json) {
			try {
				int result = json.getInt("result");
				
				// A result other than 0 or 1 sends no message.
				switch (result) {
					case 0:
						mRespHandler.sendEmptyMessage(6);
						break;
					case 1:
						mRespHandler.sendEmptyMessage(7);
						break;
				}
			
			} catch (Exception e) {
				// A missing or non-integer result field, or a null json (NullPointerException at
				// getInt), ends here and is reported as 6.
				e.printStackTrace();
				mRespHandler.sendEmptyMessage(6);
			}
		}
		
	}

}
