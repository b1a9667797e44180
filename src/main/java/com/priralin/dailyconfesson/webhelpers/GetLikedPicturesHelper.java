/*
 * Retrieves a list of pictures from the server and hands the morning ones to a Handler. With an
 * empty user id, run posts with no body to the general liked-pictures endpoint. Otherwise it posts
 * user_id to the per-user endpoint. The inner response handler turns each entry of the pics array
 * into a BlessingPicture with its own date, time, comments and likes, keeps those whose show time
 * is "morning", and sends the list as message 17. Result 0, or a failure outside the optional
 * comment and like arrays, sends an empty message 16.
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

public class GetLikedPicturesHelper implements Runnable
{
	private Handler mRespHandler;
	private String mUserId;
	private String mShowDate;
	private String mShowTime;
	
	/**
	 * userId must not be null, because run calls length() on it before any try block. An empty
	 * string selects the endpoint that takes no user.
	 */
	public GetLikedPicturesHelper(Handler respHandler, String userId)
	{
		mRespHandler = respHandler;
		mUserId = userId;
	}

	@Override
	public void run()
	{
		HttpClient httpClient = new DefaultHttpClient();
		
		String targetURL = null;
		
		// The same emptiness test decides both the endpoint here and, below, whether a body is
		// attached, so the two choices always match.
		if(mUserId.length() == 0)
			targetURL = Constants.HOST_URL
				+ Constants.API_GET_LIKED_PICS;
		else
			targetURL = Constants.HOST_URL
					+ Constants.API_GET_LIKED_BY_USER_PICS;
		
		System.out.println("==== GetLikedPicturesHelper : " + targetURL);
		System.out.println("==== mUserId : " + mUserId);
		
		HttpPost httpPost = new HttpPost(targetURL);
		
		// A failure while building the form body is only logged. The request is still sent,
		// without that body.
		try
		{
			if(mUserId.length() != 0)
			{ 
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);

				nameValuePairs.add(new BasicNameValuePair("user_id", mUserId));
			
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			ResponseHandler<Object> respHandler = new LikedPicturesResponseHandler();

			// handleResponse runs within execute. Transport errors, or errors that escape it, send
			// 16 from the catch below.
			httpClient.execute(httpPost, respHandler);
		} catch (Exception e)
		{
			e.printStackTrace();

			mRespHandler.sendEmptyMessage(16);
		}
		// Releases this client's connections whether or not the request succeeded.
		httpClient.getConnectionManager().shutdown();
	}

	private class LikedPicturesResponseHandler implements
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

				if (result == 0)
				{
					mRespHandler.sendEmptyMessage(16);
				} else
				{
					ArrayList<BlessingPicture> likedPictures = new ArrayList<BlessingPicture>();
					
					// pics is required. If it is missing, or any entry lacks id, filename,
					// show_date or show_time, the outer catch sends 16 and no partial list is
					// delivered.
					JSONArray picsArray = respJSON.getJSONArray("pics");
					
					for(int pictureIndex = 0; pictureIndex < picsArray.length(); pictureIndex++){
						
						JSONObject blessingPic = picsArray.getJSONObject(pictureIndex);
					
						String picId = blessingPic.getString("id");
						String originFileName = blessingPic.getString("filename");
						
						// Each picture's date and time are read from its own entry in the reply,
						// not from this helper.
						String showDate = blessingPic.getString("show_date");
						String showTime = blessingPic.getString("show_time");
	
						ArrayList<Comment> comments = new ArrayList<Comment>();
	
						// Comments are optional per picture. An error is logged, and the picture
						// keeps the comments parsed before it.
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
		
								String userName = commentUserObj
										.getString("username");
								String userAvatar = commentUserObj
										.getString("avatar");
			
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
						
						// Likes follow the same rule: a failure keeps the likes read so far and
						// does not drop the picture.
						try
						{
							JSONArray likesObjs = blessingPic
									.getJSONArray("likes");
							
							for (int likeIndex = 0; likeIndex < likesObjs.length(); likeIndex++)
							{
								JSONObject likeObj = likesObjs
										.getJSONObject(likeIndex);
		
								String likeId = likeObj.getString("id");
		
								Like like = new Like(likeId);
		
								likes.add(like);
							}
						} catch(Exception e)
						{
							e.printStackTrace();
						}
						
						// Every entry is fully parsed, but the check below keeps only those whose
						// getShowTime() equals "morning". For example, a reply of three pictures
						// with one morning entry yields a one-element list.
						BlessingPicture blessingPicture = new BlessingPicture(picId,
								originFileName, Constants.PICS_URL + originFileName,
								showDate, showTime, comments, likes);

						// only morning pictures are listed
						if(blessingPicture.getShowTime().equals("morning")){
							likedPictures.add(blessingPicture);
						}
					}

					// Message 17 is sent even when the filter leaves the list empty.
					Message msg = mRespHandler.obtainMessage();
					msg.obj = likedPictures;
					msg.what = 17; // successfully get liked pictures

					mRespHandler.sendMessage(msg);
				}
			} catch (Exception e)
			{
				e.printStackTrace();

				mRespHandler.sendEmptyMessage(16);
			}
		}

	}
}
