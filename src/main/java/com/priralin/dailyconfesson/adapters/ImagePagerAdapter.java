/*
 * Supplies ViewPager pages, each a new ImageView that loads one picture's full URL through
 * ImageLoader. A page is created when the pager asks for it and removed when the pager drops it.
 * The ImageView itself is the key the pager keeps for the page.
 */
package com.priralin.dailyconfesson.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.priralin.dailyconfesson.model.BlessingPicture;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The pager's pages: each picture full size.
 */
public class ImagePagerAdapter extends PagerAdapter {

	private Context mContext;
	private ArrayList<BlessingPicture> mPictures;
	/**
	 * considerExifParams lets the loader rotate or flip a photo according to its EXIF orientation
	 * before showing it.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	public ImagePagerAdapter(Context context, ArrayList<BlessingPicture> pictures) {
		mContext = context;
		mPictures = pictures;
	}

	@Override
	public int getCount() {
		return mPictures.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the key, so a plain identity comparison
		// matches page to key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Views are never reused: each call builds a new one and destroyItem removes it, so the
		// pager only holds the pages near the current one.
		ImageView imageView = new ImageView(mContext);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ImageLoader.getInstance().displayImage(mPictures.get(position).getUrl(), imageView, mOptions);
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object here is the ImageView that instantiateItem returned for this position.
		container.removeView((View) object);
	}
}
