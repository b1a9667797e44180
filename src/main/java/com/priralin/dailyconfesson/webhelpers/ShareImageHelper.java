/*
 * Shares a picture through the system share chooser, first making sure a copy exists under the
 * DailyConfession folder on external storage. run() resolves the cache file with resolveInDir,
 * downloads and saves the image as PNG only when that file is missing, then calls share(). share()
 * sends 26 to the Handler and starts an ACTION_SEND chooser from mActivity with a file Uri to the
 * cached image. Any exception, including one thrown while starting the chooser, sends 14.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShareImageHelper implements Runnable {

	private String mShortName;
	private String mImageUrl;
	private Handler mRespHandler;
	private Activity mActivity;

	public ShareImageHelper(Activity activity, String shortName,
			String imageUrl, Handler handler) {
		mActivity = activity;
		mShortName = shortName;
		mImageUrl = imageUrl;
		mRespHandler = handler;
	}

	@Override
	public void run() {
		try {
			File dailyConfessionDir = new File(
					Environment.getExternalStorageDirectory()
							+ "/DailyConfession");
			if (!dailyConfessionDir.exists()) {
				dailyConfessionDir.mkdir();
			}

			// The folder and naming match the wallpaper helper, so a file cached there under the
			// same short name is shared without downloading.
			File imgFile = resolveInDir(dailyConfessionDir, mShortName);
			if (!imgFile.exists()) {

				URL url = new URL(mImageUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();

				Bitmap bmImg = BitmapFactory.decodeStream(is);
				// The connection is closed once the stream is decoded; a null bitmap means the
				// body was not a decodable image and goes to 14 before any file is written.
				conn.disconnect();
				if (bmImg == null) {
					throw new IOException("Not an image: " + mImageUrl);
				}

				// Save the file into local directory
				FileOutputStream out = new FileOutputStream(imgFile);

				// PNG is lossless, so the quality value 75 has no effect on the saved file.
				bmImg.compress(Bitmap.CompressFormat.PNG, 75, out);
				out.close();
			}
			share(imgFile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			mRespHandler.sendEmptyMessage(14);
		}
	}

	/**
	 * Throws unless name resolves to a canonical path inside dir; for example "../x.png" lands
	 * outside and ends in 14.
	 */
	private static File resolveInDir(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String base = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	private void share(String filePath) {
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		// 26 is sent before the chooser is started; nothing is sent when sharing finishes.
		mRespHandler.sendEmptyMessage(26);
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("image/png");
		share.putExtra(
				Intent.EXTRA_TEXT,
				"Shared from https://play.google.com/store/apps/details?id="
						+ DailyVersesApplication.getContext().getPackageName());
		// The stream points at the cached file by its absolute path, so the receiving app reads it
		// from external storage.
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
		mActivity.startActivity(Intent.createChooser(share,
				mActivity.getString(R.string.text_share_image)));
	}
}
