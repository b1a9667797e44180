/*
 * Sends the current user's id and a picture's id to the server's get-like endpoint and reports the
 * answer to a Handler using empty messages only. A reply with result 1 gives 30, result 0 gives
 * 31, and any failure in the request or in reading the reply gives 32. Nothing in the reply beyond
 * its result field is read.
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

public class GetLikeHelper implements Runnable
{
	private BlessingPicture mBlessingPicture;
	private CurrentUser mCurrentUser;
	private Handler mResponseHandler;

	public GetLikeHelper(BlessingPicture blessingPicture,
			CurrentUser currentUser, Handler responseHandler)
	{
		mBlessingPicture = blessingPicture;
		mResponseHandler = responseHandler;
		mCurrentUser = currentUser;
	}

	@Override
	public void run()
	{
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(Constants.HOST_URL
				+ Constants.API_GET_LIKE);

		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// The user id is sent as its String.valueOf form, so a numeric id of 42 goes out as
			// "42".
			nameValuePairs.add(new BasicNameValuePair("user_id", String
					.valueOf(mCurrentUser.getId())));
			nameValuePairs.add(new BasicNameValuePair("pic_id", mBlessingPicture
					.getId()));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			ResponseHandler<Object> respHandler = new GetLikeResponseHandler();

			// handleResponse runs within this call. Failures that escape it, or that come from
			// building or sending the request, fall to the catch below and produce 32.
			httpClient.execute(httpPost, respHandler);
		} catch (Exception e)
		{
			e.printStackTrace();

			mResponseHandler.sendEmptyMessage(32);
		}
		// Executed on both paths, after any message has been sent.
		httpClient.getConnectionManager().shutdown();
	}

	private class GetLikeResponseHandler implements ResponseHandler<Object>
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

				// Only 0 and 1 map to a message. Any other result sends nothing, and the caller
				// receives no reply.
				if (result == 0)
				{
					mResponseHandler.sendEmptyMessage(31);
				} else if (result == 1)
				{
					mResponseHandler.sendEmptyMessage(30);
				}
			} catch (Exception e)
			{
				e.printStackTrace();

				mResponseHandler.sendEmptyMessage(32);
			}
		}
	}
}
