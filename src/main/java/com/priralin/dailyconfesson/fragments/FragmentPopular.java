/*
 * Shows, in a HeaderGridView, the pictures GetLikedPicturesHelper returns for an empty user id,
 * with one native content ad added as a header above them. A fetch starts at view creation and on
 * each like-picture broadcast received while resumed, and it shows a progress bar.
 * PopularResponseHandler hides the bar, stores the list in the static mBlessingPics and calls
 * prepareGrid, which builds the adapter and, if the fragment is still attached, requests an ad.
 * When the ad loads it is filled in and inserted as the header, at most once. Tapping a picture
 * opens ImagePagerActivity with that picture's index.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.priralin.dailyconfesson.ImagePagerActivity;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.adapters.ImageAdapter;
import com.priralin.dailyconfesson.customviews.HeaderGridView;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.webhelpers.GetLikedPicturesHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class FragmentPopular extends Fragment {
	
	public static final String ARG_PAGE = "ARG_PAGE";
	private int mPage;
	
	private HeaderGridView mPopularImagesGrid;
	/**
	 * Static, so one list is shared by every instance and outlives the fragment; each response
	 * replaces it, and getBlessingPics and the click listener read it.
	 */
	public static ArrayList<BlessingPicture> mBlessingPics;
	private PopularResponseHandler mRespHandler;
	private ImageAdapter mAdapter;
	/**
	 * Shown while a fetch is pending and hidden by PopularResponseHandler on either result code.
	 */
	private ProgressBar mPopularLoading;
	
	private LikePictureReceiver mLikePictureReceiver;
	private IntentFilter mIntentFilter;
	
	public static FragmentPopular newInstance(int page){
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, page);
		
		FragmentPopular fragment = new FragmentPopular();
		fragment.setArguments(args);
		
		return fragment;
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Expects the arguments set by newInstance; without them getArguments() returns null and
		// this throws.
		mPage = getArguments().getInt(ARG_PAGE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_popular, container, false);
		
		mPopularLoading = (ProgressBar) view.findViewById(R.id.popular_loading);
		mPopularImagesGrid = (HeaderGridView) view.findViewById(R.id.popular_images_grid);
		
		mRespHandler = new PopularResponseHandler();
		System.out.println("==== onCreateView getLikedPics()");
		// Unlike FragmentFavourite, this fetch runs only at view creation and on like broadcasts,
		// not on every resume.
		getLikedPics();
		
		mLikePictureReceiver = new LikePictureReceiver();
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION");
		
		return view;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		getActivity().registerReceiver(mLikePictureReceiver, mIntentFilter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mLikePictureReceiver);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser){
			Intent i = new Intent("com.howtopraythescriptures.dailyverses.HIDE_BOTTOM_BUTTONS_ACTION");
			getActivity().sendBroadcast(i);
		}
	}
	
	private void getLikedPics(){
		if (Device.isOnline()){
			// Set visible only when a fetch actually starts; when offline the spinner keeps its
			// current state.
			mPopularLoading.setVisibility(View.VISIBLE);
			System.out.println("==== GetLikedPicturesHelper Call 2");
			// No signed-in user is checked here; the helper gets an empty id.
			GetLikedPicturesHelper getLikedPics = new GetLikedPicturesHelper(mRespHandler, "");
			new Thread(getLikedPics).start();
		}
	}
	
	private void prepareGrid(){
		
    	DisplayImageOptions dio = new DisplayImageOptions.Builder()
    			.cacheInMemory(true)
    			.cacheOnDisk(true)
    			.considerExifParams(true)
    			.bitmapConfig(Bitmap.Config.RGB_565)
    			.showImageOnLoading(R.drawable.icon)
    			.build();
    	
    	mAdapter = new ImageAdapter(getActivity(), mBlessingPics, dio, 1);
    	mPopularImagesGrid.setAdapter(mAdapter);
    	mPopularImagesGrid.setOnItemClickListener(mGridViewClickListener);
    	
    	// The response can arrive after the fragment has been detached; loadNativeAdvanceAd needs
    	// getActivity() and getResources(), which fail without an attached activity.
    	if (isAdded()){
    		loadNativeAdvanceAd();
    	}
	}
	
	/**
	 * Requests one content ad per call, and prepareGrid calls it after every response, so each
	 * refresh sends a new ad request; the header-count check in the callback keeps at most one ad
	 * in the grid.
	 */
	private void loadNativeAdvanceAd(){
		AdLoader.Builder builder = new AdLoader.Builder(getActivity(), getResources().getString(R.string.native_ad_id));
		builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
			
			@Override
			public void onContentAdLoaded(NativeContentAd ad) {
				// The ad arrives asynchronously, possibly after the fragment has left its
				// activity.
				if (!isAdded() || getActivity() == null)
					return;
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            NativeContentAdView adView = (NativeContentAdView) inflater.inflate(R.layout.ad_content, null);
	            if (adView != null){
	            	// one ad header however often the grid refills
	            	if (ad != null && mPopularImagesGrid.getHeaderViewCount() == 0){
		            	populateContentAdView(ad, adView);
		            	// re-attach the adapter so the new header is taken into account
		            	mPopularImagesGrid.setAdapter(null);
		            	mPopularImagesGrid.addHeaderView(adView);
		            	mPopularImagesGrid.setAdapter(mAdapter);
		            	mPopularImagesGrid.setOnItemClickListener(mGridViewClickListener);
	            	}
	            }
			}
		});
		
		// A failed load leaves the grid without a header; the next response's prepareGrid requests
		// an ad again.
		AdLoader adLoader = builder.withAdListener(new AdListener(){
			@Override
			public void onAdFailedToLoad(int errorCode) {
				
			}
		}).build();
		
		adLoader.loadAd(new AdRequest.Builder().build());
	}
	
	/**
	 * Binds each subview to its ad role first, so that the getters below return those views when
	 * the text is set; setNativeAd comes last, after all assets are in place.
	 */
	private void populateContentAdView(NativeContentAd nativeContentAd,
			 NativeContentAdView adView) {
		adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
		adView.setImageView(adView.findViewById(R.id.contentad_image));
		adView.setBodyView(adView.findViewById(R.id.contentad_body));
		adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
		adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));
		
		((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
		((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
		((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
		((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());
		
		List<NativeAd.Image> images = nativeContentAd.getImages();
		
		// Only the first image is shown; when there is none, the image view keeps whatever the
		// layout gives it.
		if (images.size() > 0) {
			((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
		}
		
		// Assign native ad object to the native view.
		adView.setNativeAd(nativeContentAd);
	}
	
	private OnItemClickListener mGridViewClickListener = new OnItemClickListener(){
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent i  = new Intent(getActivity(), ImagePagerActivity.class);
			// the picture's place in the list, with or without the ad's header row before it
			i.putExtra("image_position_extra", mBlessingPics.indexOf(parent.getItemAtPosition(position)));
			// Unlike FragmentFavourite, no list travels with the intent, only the index and this
			// flag.
			i.putExtra("IS_FROM_POPULAR", true);
			startActivity(i);
		}
	};
	
	public ArrayList<BlessingPicture> getBlessingPics(){
		return mBlessingPics;
	}
    
	/**
	 * Created in onCreateView on the main thread, so it runs there; codes other than 16 and 17 are
	 * ignored and leave the spinner as it is.
	 */
	private class PopularResponseHandler extends Handler{
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// pictures delivered in msg.obj
				case 17:
					mPopularLoading.setVisibility(View.GONE);
					mBlessingPics = (ArrayList<BlessingPicture>) msg.obj;
					prepareGrid();
					mPopularImagesGrid.setVisibility(View.VISIBLE);
				break;
				// no pictures: show an empty grid
				case 16:
					mPopularLoading.setVisibility(View.GONE);
					mBlessingPics = new ArrayList<BlessingPicture>();
					mPopularImagesGrid.setVisibility(View.VISIBLE);
					prepareGrid();
				break;
			}
		}
		
	}
	
	/**
	 * Each like broadcast shows the spinner and refetches the list, which through prepareGrid also
	 * requests another ad.
	 */
	private class LikePictureReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION")){
				getLikedPics();
				System.out.println("==== LikePictureReceiver getLikedPics()");
			}
		}
		
	}
	
}
