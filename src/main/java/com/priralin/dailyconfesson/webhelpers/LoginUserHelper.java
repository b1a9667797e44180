/*
 * Logs a user in by posting the username and password as a url-encoded form to the authorization
 * endpoint. On result 1, the inner response handler builds a CurrentUser from the returned user_id
 * and the login string, stores it through DatabaseHelper's shared instance, and then sends an
 * empty message 22. Result 0, or any failure, sends 23. The Handler hears 22 only after addNewUser
 * has returned.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;

import com.priralin.dailyconfesson.DatabaseHelper;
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

public class LoginUserHelper implements Runnable
{
	private Handler mRespHandler;
	private String mLogin;
	private String mPassword;

	public LoginUserHelper(String login, String password, Handler respHandler)
	{
		mLogin = login;
		mPassword = password;
		mRespHandler = respHandler;
	}

	@Override
	public void run()
	{
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(Constants.HOST_URL
				+ Constants.API_AUTHORIZATION);

		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// Both values travel in the POST body, not in the URL.
			nameValuePairs.add(new BasicNameValuePair("username", mLogin));
			nameValuePairs.add(new BasicNameValuePair("password", mPassword));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			ResponseHandler<Object> loginResponseHandler = new LoginResponseHandler();

			httpClient.execute(httpPost, loginResponseHandler);
		} catch (Exception e)
		{
			e.printStackTrace();

			mRespHandler.sendEmptyMessage(23);
		}
	}

	private class LoginResponseHandler implements ResponseHandler<Object>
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

				// Only results 0 and 1 are handled. Any other value sends no message.
				if (result == 0)
				{
					mRespHandler.sendEmptyMessage(23);
				} else if (result == 1)
				{
					CurrentUser currentUser;

					// user_id is required when result is 1. If it is missing, the catch below
					// sends 23 and no user is stored.
					int userId = respJSON.getInt("user_id");
					String userName = mLogin;
					String userEmail = userName + "@mail.com";

					currentUser = new CurrentUser(userId, userName, userEmail);

					// Storing comes before the success message. If addNewUser throws, the catch
					// sends 23 instead of 22.
					DatabaseHelper.getInstance().addNewUser(currentUser);

					mRespHandler.sendEmptyMessage(22);
				}
			} catch (Exception e)
			{
				e.printStackTrace();

				mRespHandler.sendEmptyMessage(23);
			}
		}
	}
}
