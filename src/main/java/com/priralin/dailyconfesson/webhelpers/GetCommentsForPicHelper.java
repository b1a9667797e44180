/*
 * Loads the comments of one picture, given by its id, and passes them to a Handler as an ArrayList
 * of Comment. run posts pic_id, and the inner response handler parses the JSON reply. A result of
 * 1 sends message 7 carrying the list. A result of 0, or a failure in the request or the outer
 * parse, sends an empty message 10.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.CommentUser;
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

public class GetCommentsForPicHelper implements Runnable
{
	private Handler mResponseHandler;
	private String mPicId;

	public GetCommentsForPicHelper(String picId, Handler responseHandler)
	{
		mPicId = picId;
		mResponseHandler = responseHandler;
	}

	@Override
	public void run()
	{
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(Constants.HOST_URL
				+ Constants.API_GET_COMMENTS_FOR_PIC);

		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("pic_id", mPicId));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			ResponseHandler<Object> respHandler = new GetCommentsForPicResponseHandler();

			// The response handler runs inside execute. The catch below covers errors in building
			// or sending the request and anything that escapes handleResponse.
			httpClient.execute(httpPost, respHandler);
		} catch (Exception e)
		{
			e.printStackTrace();

			mResponseHandler.sendEmptyMessage(10);
		}
		// Runs whether or not the request failed, and releases this client's connections.
		httpClient.getConnectionManager().shutdown();
	}

	private class GetCommentsForPicResponseHandler implements
			ResponseHandler<Object>
	{
		@Override
		public Object handleResponse(HttpResponse resp)
				throws ClientProtocolException, IOException
		{
			HttpEntity respEntity = resp.getEntity();
			
			parseJSON(new JsonParser(respEntity).getJSONObject());

			return null;
		}

		private void parseJSON(JSONObject respJSON)
		{
			try
			{
				int result = respJSON.getInt("result");

				// Only results 0 and 1 are handled. Any other value leaves the caller with no
				// message at all.
				if (result == 0)
				{
					mResponseHandler.sendEmptyMessage(10);
				} else if (result == 1)
				{
					ArrayList<Comment> comments = new ArrayList<Comment>();

					// An error inside the array stops the loop, and the comments built before it
					// stay in the list.
					try {
						JSONArray commentsObjs = respJSON
								.getJSONArray("comments");
	
						for (int commentIndex = 0; commentIndex < commentsObjs
								.length(); commentIndex++)
						{
							JSONObject commentObj = commentsObjs
									.getJSONObject(commentIndex);
	
							String content = commentObj.getString("content");
							String createTime = commentObj
									.getString("create_time");
							String status = commentObj.getString("status");
	
							JSONObject commentUserObj = commentObj
									.getJSONObject("user");
	
							String userName = commentUserObj
									.getString("username");
							String userAvatar = commentUserObj
									.getString("avatar");
	
							// The avatar value from the reply is appended to AVATARS_URL unchanged
							// to form the user's avatar address.
							CommentUser commentUser = new CommentUser(userName,
									Constants.AVATARS_URL + userAvatar);
							Comment comment = new Comment(content, createTime,
									status, commentUser);
	
							comments.add(comment);
						}
					} catch(Exception e){
						mResponseHandler.sendEmptyMessage(10);
						e.printStackTrace();
					}
					
					// The list is sent even when it is empty, so a reply with an empty comments
					// array yields message 7 with a zero-length list.
					Message msg = mResponseHandler.obtainMessage();
					msg.what = 7; // successfully get a comment
					msg.obj = comments;

					mResponseHandler.sendMessage(msg);
				}

			} catch (Exception e)
			{
				e.printStackTrace();

				mResponseHandler.sendEmptyMessage(10);
			}
		}

	}
}
