/*
 * Fetches an image into the DailyConfession folder on external storage and reports the saved
 * file's absolute path to a Handler as message 12, or sends 13 on failure. The short name passed
 * in is the cache key: if that file exists, its path is sent without any network access. Otherwise
 * the bytes are decoded into a Bitmap and re-encoded as PNG into that file, whatever format the
 * server sent.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImageHelper implements Runnable {
	
	private String mShortName;
	private String mImageUrl;
	private Handler mRespHandler;
	
	public DownloadImageHelper(String shortName, String imageUrl, Handler respHandler) {
		this.mShortName = shortName;
		this.mImageUrl = imageUrl;
		this.mRespHandler = respHandler;
	}

	@Override
	public void run() {
		try {
			String rootDir = Environment.getExternalStorageDirectory() + "/DailyConfession";
			File dir = new File(rootDir);
			if (!dir.exists()) {
				// mkdir creates only the last folder level; if the folder cannot be made, opening
				// the FileOutputStream later throws and the run ends with 13.
				dir.mkdir();
			}
			
			File file = new File(Environment.getExternalStorageDirectory() + "/DailyConfession", mShortName);
			// A file that already exists is reported at once, and nothing is downloaded again.
			if (file.exists()) {
				Message msg;
				msg = mRespHandler.obtainMessage();
				msg.what = 12;
				msg.obj = file.getAbsolutePath();
				mRespHandler.sendMessage(msg);
				return;
			}
			
		    URL url = new URL(mImageUrl);
		    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		    connection.setDoInput(true);
		    connection.connect();
		    
		    // decodeStream returns null when the bytes are not an image. No file is written then,
		    // and 13 is sent.
		    Bitmap bimage = BitmapFactory.decodeStream(connection.getInputStream());
		    connection.disconnect();
		    if (bimage == null) {
		    	throw new IOException("Not an image: " + mImageUrl);
		    }
		    FileOutputStream output = new FileOutputStream(file);
		    // PNG is lossless, so the quality argument 100 has no effect.
		    bimage.compress(Bitmap.CompressFormat.PNG, 100, output);
		    output.close();
			
		    Message msg;
			msg = mRespHandler.obtainMessage();
			msg.what = 12;
			msg.obj = file.getAbsolutePath();
			mRespHandler.sendMessage(msg);
		    
		} catch (Exception e) {
			e.printStackTrace();
			mRespHandler.sendEmptyMessage(13);
		}
		
	}

}
