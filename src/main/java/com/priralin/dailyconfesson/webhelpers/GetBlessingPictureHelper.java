/*
 * Fetches the blessing picture scheduled for one show date and show time and reports it to a
 * caller's Handler. run posts the date and time as a form, and the inner response handler turns
 * the JSON reply into a BlessingPicture with its comments and likes, which it sends as the message
 * object. A failed request or a reply whose result is 0 yields an empty message 5. Success yields
 * message 4, or 18 if setupForDetailPicture was called before run. run blocks until the reply has
 * been parsed and the message sent.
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

public class GetBlessingPictureHelper implements Runnable
{
	private Handler mRespHandler;
	private String mShowDate;
	private String mShowTime;
	/**
	 * Picks the success code in parseJSON: false gives what 4 and true gives what 18. Only
	 * setupForDetailPicture sets it, so it has to be called before run starts.
	 */
	private boolean isForDetailPicture;

	public GetBlessingPictureHelper(String showDate, String showTime,
			Handler respHandler)
	{
		mShowDate = showDate;
		mShowTime = showTime;
		mRespHandler = respHandler;

		isForDetailPicture = false;
	}

	public void setupForDetailPicture()
	{
		isForDetailPicture = true;
	}
	
	@Override
	public void run()
	{
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(Constants.HOST_URL
				+ Constants.API_BLESSING_PICTURE);

		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

			nameValuePairs.add(new BasicNameValuePair("show_date", mShowDate));
			nameValuePairs.add(new BasicNameValuePair("show_time", mShowTime));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			ResponseHandler<Object> respHandler = new BlessingPictureResponseHandler();

			// execute calls handleResponse before it returns, so the message has already been sent
			// when control gets past this line. parseJSON catches its own errors, so this catch
			// only sees failures from building the body, from the transport, or from anything that
			// escapes handleResponse.
			httpClient.execute(httpPost, respHandler);

			System.out.println("=== mShowDate : " + mShowDate);
			System.out.println("=== mShowTime : " + mShowTime);
		} catch (Exception e)
		{
			e.printStackTrace();

			mRespHandler.sendEmptyMessage(5);
		}
		// Reached on both the success path and the failure path, and releases the connections of
		// this one-off client.
		httpClient.getConnectionManager().shutdown();
	}

	private class BlessingPictureResponseHandler implements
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

				// Any non-zero result counts as success here. Only 0 is treated as a failure.
				if (result == 0)
				{
					mRespHandler.sendEmptyMessage(5);
				} else
				{
					// The id and filename are required. If either is missing, the outer catch
					// turns the whole reply into message 5.
					JSONObject blessingPic = respJSON.getJSONObject("pic");

					String picId = blessingPic.getString("id");
					String originFileName = blessingPic.getString("filename");

					ArrayList<Comment> comments = new ArrayList<Comment>();
					
					// Comments are optional. A missing array or a bad entry is logged, and the
					// picture is still delivered with the comments parsed before the error. For
					// example, an error at index 2 keeps entries 0 and 1.
					try
					{
						JSONArray commentsObjs = blessingPic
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
	
							String userName = commentUserObj.getString("username");
							String userAvatar = commentUserObj.getString("avatar");
		
							// The server's avatar value is appended to AVATARS_URL as it is, so an
							// avatar of "a.png" becomes AVATARS_URL + "a.png".
							CommentUser commentUser = new CommentUser(userName,
									Constants.AVATARS_URL + userAvatar);
							Comment comment = new Comment(content, createTime,
									status, commentUser);
		
							comments.add(comment);
						}
					} catch(Exception e)
					{
						e.printStackTrace();
					}

					ArrayList<Like> likes = new ArrayList<Like>();
					
					// Likes follow the same optional rule as comments: a failure keeps the likes
					// read so far and does not block delivery.
					try
					{
						JSONArray likesObjs = blessingPic
								.getJSONArray("likes");
						
						for (int likeIndex = 0; likeIndex < likesObjs.length(); likeIndex++)
						{
							JSONObject likeObj = likesObjs
									.getJSONObject(likeIndex);
	
							String userId = likeObj.getString("id");
	
							Like like = new Like(userId);
	
							likes.add(like);
						}
					} catch(Exception e)
					{
						e.printStackTrace();
					}
					
					// The date and time come from this helper's own fields, not from the reply.
					// The image address is PICS_URL followed by the filename.
					BlessingPicture blessingPicture = new BlessingPicture(picId,
							originFileName, Constants.PICS_URL + originFileName,
							mShowDate, mShowTime, comments, likes);

					// obtainMessage binds the message to mRespHandler, so sendMessage delivers it
					// on that handler's thread.
					Message msg = mRespHandler.obtainMessage();
					msg.obj = blessingPicture;

					if(!isForDetailPicture){
						msg.what = 4; // successfully get a blessing picture
					} else {
						msg.what = 18; // Detail blessing picture load done
					}
					
					mRespHandler.sendMessage(msg);
				}
			} catch (Exception e)
			{
				e.printStackTrace();

				mRespHandler.sendEmptyMessage(5);
			}
		}

	}
}
