/*
 * Shows, in a grid, the pictures GetLikedPicturesHelper fetches for the current user's id, and
 * opens ImagePagerActivity on the tapped one. A fetch runs on a new thread at view creation, on
 * every resume, and whenever a like-picture broadcast arrives while the fragment is resumed. Its
 * result comes back as a message to FavouriteResponseHandler, which stores the list in
 * mBlessingPics and rebuilds the adapter through prepareGrid. No fetch starts when the device is
 * offline or no user is signed in.
 */
package com.priralin.dailyconfesson.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.priralin.dailyconfesson.DatabaseHelper;
import com.priralin.dailyconfesson.ImagePagerActivity;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.adapters.ImageAdapter;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.webhelpers.GetLikedPicturesHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class FragmentFavourite extends Fragment {
	
	/**
	 * Key under which newInstance stores the page number in the arguments bundle; onCreate reads
	 * it back into mPage.
	 */
	public static final String ARG_PAGE = "ARG_PAGE";
	private int mPage;
	
	private GridView mFavouriteImagesGrid;
	/**
	 * Null until the first response reaches FavouriteResponseHandler; each response replaces it,
	 * and the click listener and getBlessingPics hand out this same reference.
	 */
	private ArrayList<BlessingPicture> mBlessingPics;
	private FavouriteResponseHandler mRespHandler;
	private ImageAdapter mAdapter;
	
	private LikePictureReceiver mLikePictureReceiver;
	private IntentFilter mIntentFilter;
	
	public static FragmentFavourite newInstance(int page){
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, page);
		
		FragmentFavourite fragment = new FragmentFavourite();
		fragment.setArguments(args);
		
		return fragment;
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Expects the arguments that newInstance sets; a fragment created without them gets null
		// from getArguments() and fails here.
		mPage = getArguments().getInt(ARG_PAGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_favourite, container, false);
		
		mFavouriteImagesGrid = (GridView) view.findViewById(R.id.favourite_images_grid);
		
		// Created here on the main thread, so its messages are handled there and prepareGrid may
		// touch the grid view.
		mRespHandler = new FavouriteResponseHandler();
		getLikedPics();
		
		mLikePictureReceiver = new LikePictureReceiver();
		mIntentFilter = new IntentFilter();
		// Only this action wakes LikePictureReceiver; the string must match the one broadcast when
		// a picture is liked.
		mIntentFilter.addAction("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION");
		
		return view;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When the pager makes this page visible, a broadcast asks listeners to hide the bottom
		// buttons.
		if (isVisibleToUser){
			Intent i = new Intent("com.howtopraythescriptures.dailyverses.HIDE_BOTTOM_BUTTONS_ACTION");
			getActivity().sendBroadcast(i);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so refreshes happen only while resumed; the
		// two calls must stay paired, because unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		getActivity().registerReceiver(mLikePictureReceiver, mIntentFilter);
		// Refreshes the list on every return to the screen.
		getLikedPics();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mLikePictureReceiver);
	}
	
	/**
	 * Does nothing when offline or when no user is signed in, leaving whatever grid is already
	 * shown.
	 */
	private void getLikedPics(){
		if (Device.isOnline()){
			if (!DatabaseHelper.getInstance().hasCurrentUser())
				return;
			String currentUserID = String.valueOf( DatabaseHelper.getInstance().getCurrentUser().getId());
			System.out.println("==== GetLikedPicturesHelper Call 1");
			GetLikedPicturesHelper getLikedPics = new GetLikedPicturesHelper(mRespHandler, currentUserID);
			// The network call runs on its own thread; its result reaches the grid only as a
			// message to mRespHandler.
			new Thread(getLikedPics).start();
		}
	}
	
	/**
	 * Builds a fresh adapter over the current list each time, replacing the previous one. RGB_565
	 * stores 2 bytes per pixel instead of ARGB_8888's 4, halving bitmap memory.
	 */
	private void prepareGrid(){
		
    	DisplayImageOptions dio = new DisplayImageOptions.Builder()
    			.cacheInMemory(true)
    			.cacheOnDisk(true)
    			.considerExifParams(true)
    			.showImageOnLoading(R.drawable.icon)
    			.bitmapConfig(Bitmap.Config.RGB_565)
    			.build();
    	
    	mAdapter = new ImageAdapter(getActivity(), mBlessingPics, dio, 1);
    	mFavouriteImagesGrid.setAdapter(mAdapter);
    	mFavouriteImagesGrid.setOnItemClickListener(mGridViewClickListener);
	}
	
	private OnItemClickListener mGridViewClickListener = new OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// This grid has no header rows, so the clicked position is directly the index into
			// mBlessingPics, sent to the pager together with the whole list.
			Intent i  = new Intent(getActivity(), ImagePagerActivity.class);
			i.putExtra("image_position_extra", position);
			i.putParcelableArrayListExtra("pics_array_extra", mBlessingPics);
			startActivity(i);
		}
		
	};
	
	public ArrayList<BlessingPicture> getBlessingPics(){
		return this.mBlessingPics;
	}
    
	/**
	 * Runs on the main thread because it is created in onCreateView; message codes other than 16
	 * and 17 are ignored and leave the grid unchanged.
	 */
	private class FavouriteResponseHandler extends Handler{
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// pictures delivered in msg.obj
				case 17:
					mBlessingPics = (ArrayList<BlessingPicture>) msg.obj;
					prepareGrid();
				break;
				// no pictures: show an empty grid
				case 16:
					mBlessingPics = new ArrayList<BlessingPicture>();
					prepareGrid();
				break;
			}
		}
		
	}
	
	/**
	 * Refetches the whole list on each like broadcast so the grid reflects the change.
	 */
	private class LikePictureReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION")){
				getLikedPics();
			}
		}
		
	}
	
}
