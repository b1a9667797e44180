/*
 * Fetches the current user's avatar and saves it on external storage, reporting to a Handler.
 * run() reads the user from the DatabaseHelper singleton and posts its id, and the response
 * handler reads "result": 0 or any exception sends 33. A result of 1 takes the "avatar" value,
 * prefixes AVATARS_URL and starts an ImageDownloader AsyncTask. That task copies the image bytes
 * into DailyConfession/web_avatar.png in the background, then sends 34 with the saved path, or 33
 * if the download failed.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.DatabaseHelper;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GetAvatarHelper implements Runnable {
	
	private Handler mRespHandler;
	
	public GetAvatarHelper(Handler respHandler) {
		this.mRespHandler = respHandler;
	}

	@Override
	public void run() {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();
		CurrentUser currentUser = dbHelper.getCurrentUser();
		
		HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(Constants.HOST_URL + Constants.API_GET_AVATAR);

	    try {
	        // Add your data
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        // If getCurrentUser yields null, getId throws inside this try and the failure is
	        // reported as 33.
	        nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(currentUser.getId())));
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	        // Execute HTTP Post Request
	        ResponseHandler<Object> responseHandler = new AvatarResponseHandler();
	        httpclient.execute(httppost, responseHandler);

	    } catch (Exception e) {
	    	e.printStackTrace();
	    	mRespHandler.sendEmptyMessage(33);
	    }
	    httpclient.getConnectionManager().shutdown();
	}
	
	private class AvatarResponseHandler implements ResponseHandler<Object> {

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
				
				switch (result) {
					case 0:
						mRespHandler.sendEmptyMessage(33);
						break;
					case 1:
						String avatarPath = json.getString("avatar");
						String fullUrl = Constants.AVATARS_URL + avatarPath;
						ImageDownloader dl = new ImageDownloader();
						// execute returns at once, so handleResponse and run() finish without
						// waiting, and the task's 33 or 34 arrives later. The task builds its own
						// HTTP client, so shutting down the request client in run() does not
						// affect the download.
						dl.execute(fullUrl);
						break;
				}
			
			} catch (Exception e) {
				e.printStackTrace();
				mRespHandler.sendEmptyMessage(33);
			}
		}
		
	}

	private class ImageDownloader extends AsyncTask<String, Void, Boolean> {
		/**
		 * Set by downloadBitmap before the copy starts, and read by onPostExecute only when the
		 * result is true.
		 */
		String pathOnDevice;
		
	    @Override
	    protected void onPreExecute() {

	    }

	    @Override
	    protected Boolean doInBackground(String... params) {
	        // params[0] is the single full avatar URL passed to execute.
	        return downloadBitmap(params[0]);
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {

	        // downloadBitmap returns a primitive boolean, so the boxed result is never null here.
	        if (!result) {
	        	mRespHandler.sendEmptyMessage(33);
	        } else {
				Message msg;
				msg = mRespHandler.obtainMessage();
				msg.what = 34;
				msg.obj = pathOnDevice;
				mRespHandler.sendMessage(msg);
			}
	    }

	    private boolean downloadBitmap(String url) {

	        DefaultHttpClient client = new DefaultHttpClient();
	        HttpGet getRequest = new HttpGet(url);

	        try {
	            HttpResponse response = client.execute(getRequest);
	            final int statusCode = response.getStatusLine().getStatusCode();
	            // Any status other than 200 counts as failure; the body is not read, and the outer
	            // finally still shuts the client down.
	            if (statusCode != HttpStatus.SC_OK) { 
	                return false;
	            }

	            HttpEntity entity = response.getEntity();
	            if (entity != null) {
	                InputStream inputStream = null;
	                try {                
	                    inputStream = entity.getContent();
	     
	                    String rootDir = Environment.getExternalStorageDirectory() + File.separator + "DailyConfession";
	    				File dir = new File(rootDir);
	    				if (!dir.exists()) {
	    					dir.mkdir();
	    				}
	    				
	    				// A fixed file name, so each successful download overwrites the previous
	    				// avatar file.
	    				File file = new File(dir.getAbsolutePath() + File.separator + "web_avatar.png");
	    				this.pathOnDevice = file.getAbsolutePath();
	    				
	                    OutputStream output = new FileOutputStream(file);
	                    try {
	                        final byte[] buffer = new byte[1024];
	                        int read;

	                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
	                        while ((read = inputStream.read(buffer)) != -1)
	                            output.write(buffer, 0, read);

	                        output.flush();
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                        // Returning from here still runs the finally blocks: output is
	                        // closed, then the input stream, then the entity is consumed and the
	                        // client shut down.
	                        return false;
	                    } finally {
	                    	output.close();
	                    }
	                } finally {
	                    if (inputStream != null) {
	                        inputStream.close();
	                    }
	                    // consumeContent finishes reading the entity, so nothing is left unread on
	                    // the connection before the client is shut down.
	                    entity.consumeContent();
	                }
	                return true;
	            }
	        } catch (Exception e) {   
	            e.printStackTrace();
	            return false;
	        } finally {
	            // releases the connection, whether or not its reply was read
	            client.getConnectionManager().shutdown();
	        }
	        
	        // Reached only when the reply had status 200 but no entity, which counts as failure.
	        return false;
	    }
	}

}
