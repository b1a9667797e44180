/*
 * Feeds a grid with one ImageView per picture and loads either the thumbnail or the full URL
 * through ImageLoader. The display options come from the caller. Cells are plain ImageViews built
 * in code with no layout file, and a recycled cell is reused as it is.
 */
package com.priralin.dailyconfesson.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.util.Helper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * A grid cell a picture. Image type 1 shows the thumbnail, any other the full picture.
 */
public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<BlessingPicture> mPictures;
	private DisplayImageOptions mOptions;
	private int mImageType;

	public ImageAdapter(Context context, ArrayList<BlessingPicture> pictures, DisplayImageOptions options, int imageType) {
		mContext = context;
		mPictures = pictures;
		mOptions = options;
		mImageType = imageType;
	}

	@Override
	public int getCount() {
		return mPictures.size();
	}

	@Override
	public Object getItem(int position) {
		return mPictures.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because this adapter only ever creates ImageViews, so any view the grid
		// hands back for reuse is one of them.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(mContext);
			// AbsListView.LayoutParams because the parent is the grid: the cell spans the full
			// column width and is 150 dp high, converted to pixels.
			imageView.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, Helper.convertDpToPx(150)));
			// CENTER_CROP fills the whole cell and crops any picture whose aspect ratio differs
			// from the cell's.
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		BlessingPicture picture = mPictures.get(position);
		// Type 1 selects the thumbnail; every other value, including 0, loads the full picture
		// URL.
		ImageLoader.getInstance().displayImage(mImageType == 1 ? picture.getThumbnail() : picture.getUrl(),
				imageView, mOptions);
		return imageView;
	}
}
