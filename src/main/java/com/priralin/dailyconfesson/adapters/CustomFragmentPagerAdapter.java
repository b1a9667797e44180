/*
 * Supplies MainActivity's tab fragments and titles to the pager. The TITLES array sets both the
 * page count and each title, so a new page needs an entry there and a case in getItem.
 */
package com.priralin.dailyconfesson.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.fragments.FragmentFavourite;
import com.priralin.dailyconfesson.fragments.FragmentPopular;
import com.priralin.dailyconfesson.fragments.FragmentTodayBlessing;

/**
 * MainActivity's pages: 0 Today, 1 Popular, 2 Favourite.
 */
public class CustomFragmentPagerAdapter extends FragmentPagerAdapter {

	/**
	 * The array index is the page position, and the array length is the page count returned by
	 * getCount.
	 */
	private static final int[] TITLES = {R.string.tab_today, R.string.tab_popular, R.string.tab_favourite};

	public CustomFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public Fragment getItem(int position) {
		// Any position other than 1 or 2 falls to the Today page, and each fragment is given its
		// own position.
		switch (position) {
			case 1:
				return FragmentPopular.newInstance(position);
			case 2:
				return FragmentFavourite.newInstance(position);
			default:
				return FragmentTodayBlessing.newInstance(position);
		}
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Reads titles through the application context, so no activity is needed. A position
		// outside 0..2 throws ArrayIndexOutOfBoundsException.
		return DailyVersesApplication.getContext().getString(TITLES[position]);
	}
}
