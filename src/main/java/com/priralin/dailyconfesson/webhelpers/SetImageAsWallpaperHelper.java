/*
 * Sets the phone wallpaper to a picture, using a copy cached under the DailyConfession folder on
 * external storage when one exists and otherwise downloading it from mImageUrl and caching it as
 * PNG. run() resolves the cache file with resolveInDir, which rejects names that lead outside the
 * folder, then hands the bitmap to setAsWallpaper. The Handler receives 15 once the wallpaper is
 * set and 14 on any failure.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;

import com.priralin.dailyconfesson.DailyVersesApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class SetImageAsWallpaperHelper implements Runnable {

	private String mShortName;
	private String mImageUrl;
	private Handler mRespHandler;

	public SetImageAsWallpaperHelper(String shortName, String imageUrl,
			Handler handler) {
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

			// mShortName is the cached file's name, so a later call with the same short name
			// reuses the saved copy instead of downloading.
			File imgFile = resolveInDir(dailyConfessionDir, mShortName);

			if (imgFile.exists()) {
				// If image file is already saved in local directory then use it
				Bitmap bmImg = BitmapFactory.decodeFile(imgFile
						.getAbsolutePath());
				setAsWallpaper(bmImg);
			} else {
				// Download the file and then set it as wallpaper of phone
				URL url = new URL(mImageUrl);
				URLConnection con = url.openConnection();
				InputStream input = con.getInputStream();

				Bitmap bmImg = BitmapFactory.decodeStream(input);
				input.close();
				// decodeStream returns null for data it cannot decode; throwing here sends 14
				// before any file is created.
				if (bmImg == null) {
					throw new IOException("Not an image: " + mImageUrl);
				}

				// Save the file into local directory
				FileOutputStream out = new FileOutputStream(imgFile);
				// The image is cached before the wallpaper is set, so a failed write sends 14 and
				// leaves the wallpaper unchanged; PNG is lossless, so the quality value 100 has no
				// effect.
				bmImg.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();

				setAsWallpaper(bmImg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mRespHandler.sendEmptyMessage(14);
		}
	}

	/**
	 * Throws unless name resolves inside dir, comparing canonical paths; the trailing separator
	 * keeps a sibling such as DailyConfessionX from passing the prefix test. Example: "../x.png"
	 * canonicalizes to x.png in the parent folder, which does not start with
	 * ".../DailyConfession/", so run() sends 14.
	 */
	private static File resolveInDir(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String base = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	/**
	 * Exceptions are caught here rather than in run(), so one of 15 or 14 is sent, not both.
	 */
	private void setAsWallpaper(Bitmap bitmap) {
		try {
			WallpaperManager wallpaperManager = WallpaperManager
					.getInstance(DailyVersesApplication.getContext());
			wallpaperManager.setBitmap(bitmap);

			mRespHandler.sendEmptyMessage(15);
		} catch (Exception e) {
			e.printStackTrace();
			mRespHandler.sendEmptyMessage(14);
		}
	}
}
