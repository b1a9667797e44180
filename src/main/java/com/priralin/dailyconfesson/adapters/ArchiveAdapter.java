/*
 * Binds a list of archive months to grid cells and inflates archive_item for each cell. Each
 * month's first thumbnail is loaded through the shared ImageLoader, with caching in memory and on
 * disk. The adapter keeps the list it is given and does not copy it, so the caller's later changes
 * show once the grid is notified. Cell height is worked out once, in the constructor, from the
 * grid height passed in.
 */
package com.priralin.dailyconfesson.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.model.ArchivePictureHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * One cell a month: its label over the thumbnail of its first picture. With the grid's size
 * known (0 until its first layout), twelve months fill it in three columns and four rows.
 */
public class ArchiveAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<ArchivePictureHolder> mMonths;
	private int mCellHeight;
	/**
	 * RGB_565 stores two bytes a pixel instead of ARGB_8888's four, which halves the memory of
	 * cached thumbnails at the cost of transparency.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	public ArchiveAdapter(Context context, ArrayList<ArchivePictureHolder> months, int gridWidth, int gridHeight) {
		mContext = context;
		mMonths = months;
		// Integer division: a grid 1002 px high gives 250 px cells. Before layout the height is 0,
		// so this is 0, and the check in getView then keeps the layout's own height.
		mCellHeight = gridHeight / 4;
	}

	@Override
	public int getCount() {
		return mMonths.size();
	}

	@Override
	public Object getItem(int position) {
		return mMonths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		if (cell == null) {
			cell = LayoutInflater.from(mContext).inflate(R.layout.archive_item, parent, false);
			// The height is set only on freshly inflated cells; a recycled cell keeps the height
			// it got when it was made.
			if (mCellHeight > 0) {
				cell.getLayoutParams().height = mCellHeight;
			}
		}
		ArchivePictureHolder month = mMonths.get(position);
		((TextView) cell.findViewById(R.id.archive_month_text)).setText(month.getMonthText());
		ImageView image = (ImageView) cell.findViewById(R.id.archive_month_image);
		// A recycled ImageView may still have a load pending for the month it showed before.
		// Cancelling it before clearing keeps that month's thumbnail from appearing in a month
		// with no pictures.
		if (month.getArchivePictures().isEmpty()) {
			ImageLoader.getInstance().cancelDisplayTask(image);
			image.setImageDrawable(null);
		} else {
			// Only the first picture of the month is shown; its getThumbnail value is the URI
			// handed to the loader.
			ImageLoader.getInstance().displayImage(month.getArchivePictures().get(0).getThumbnail(), image, mOptions);
		}
		return cell;
	}
}
