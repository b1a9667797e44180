/*
 * Downloads the list of all pictures and groups the morning ones into a year-by-month archive for
 * a Handler. run() posts a request with no form fields, and the inner response handler parses the
 * JSON. Each picture, with its comments and likes, becomes a BlessingPicture, and morning ones go
 * through addArchivePictureToHolder into per-month holders. The holders are then sorted by date,
 * and makeYearArchiveHolderList wraps them per year and fills in months that have no pictures. The
 * year list goes out as message 20 with the list as obj, while failures send 19;
 * mArchivePictureHolderList and minDate carry state between these steps during one parse.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.model.ArchivePictureHolder;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.CommentUser;
import com.priralin.dailyconfesson.model.Like;
import com.priralin.dailyconfesson.model.YearArchiveHolder;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.util.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetArchivePicturesHelper implements Runnable {
	
	private Handler mRespHandler;
	private ArrayList<ArchivePictureHolder> mArchivePictureHolderList;
	/**
	 * Earliest show_date seen across all pictures, morning or not; makeYearArchiveHolderList reads
	 * it to decide which months get no empty holder.
	 */
	private String minDate;
	
	public GetArchivePicturesHelper(Handler respHandler) {
		this.mRespHandler = respHandler;
	}

	@Override
	public void run() {
		HttpClient httpclient = new DefaultHttpClient();
		try {
		    HttpPost httppost = new HttpPost(Constants.HOST_URL + Constants.API_GET_ALL_PICS);

	        // Execute HTTP Post Request
	        ResponseHandler<Object> responseHandler = new GetArchiveResponseHandler();
	        httpclient.execute(httppost, responseHandler);
		
		} catch (Exception e) {
			e.printStackTrace();
			mRespHandler.sendEmptyMessage(19);
		}
		httpclient.getConnectionManager().shutdown();
	}
	
	private class GetArchiveResponseHandler implements ResponseHandler<Object> {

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
					case 0: //get all pictures fail
						mRespHandler.sendEmptyMessage(19);
						break;
					case 1: //get all picture successful
						// A fresh list for each successful reply, so holders from an earlier parse
						// are not carried over.
						mArchivePictureHolderList = new ArrayList<ArchivePictureHolder>();
						JSONArray jarray = json.getJSONArray("pics");
						BlessingPicture picture;
						for (int i = 0, n = jarray.length(); i < n; i++ ) {
							JSONObject object = jarray.getJSONObject(i);
							
							ArrayList<Comment> comments;
							ArrayList<Like> likes;
							String pictid = object.getString("id");
							String filename = object.getString("filename");
							String showDate = object.getString("show_date");
							String showTime = object.getString("show_time");
							// The first picture seeds minDate; after that it is replaced whenever
							// Helper.compareDate(minDate, showDate, null) returns false.
							if (i == 0) {
								minDate = showDate;
							}
							
							if (!Helper.compareDate(minDate, showDate, null)) {
								minDate = showDate;
							}
							
							comments = new ArrayList<Comment>();
							// Comment failures are caught per picture: comments read before the
							// failing one are kept and the rest are dropped. So a picture whose
							// third comment lacks a user keeps the first two, and a picture with
							// no comments array gets an empty list.
							try {
								JSONArray jsonCommentArr = object.getJSONArray("comments");
								for (int j = 0, m = jsonCommentArr.length(); j < m; j++) {
									JSONObject comm = jsonCommentArr.getJSONObject(j);
									String content = comm.getString("content");
									String createTime = comm.getString("create_time");
									String commentStatus = comm.getString("status");
									JSONObject userObj = comm.getJSONObject("user");
									String username = userObj.getString("username");
									String avatarUrl = userObj.getString("avatar");
									// The avatar value is appended to Constants.AVATARS_URL to
									// form the full address.
									String fullAvatarUrl = Constants.AVATARS_URL + avatarUrl;
									CommentUser user = new CommentUser(username, fullAvatarUrl);
									Comment comment = new Comment(content, createTime, commentStatus, user);
									comments.add(comment);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							likes = new ArrayList<Like>();
							// Likes follow the same per-picture rule as comments; only each like's
							// id is kept.
							try {
								JSONArray jsonLikeArr = object.getJSONArray("likes");
								for (int j = 0, m = jsonLikeArr.length(); j < m; j++) {
									JSONObject like = jsonLikeArr.getJSONObject(j);
									String likeId = like.getString("id");
									Like likeObj = new Like(likeId);
									likes.add(likeObj);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							String fullUrl = Constants.PICS_URL + filename;
							picture = new BlessingPicture(pictid, filename, fullUrl, showDate, showTime, comments, likes);
							// Only morning pictures reach the archive, though every picture has
							// already been able to move minDate.
							if (picture.getShowTime().equals("morning")) {
								addArchivePictureToHolder(picture);
							}
						}
						
						//sort the list base on month and year
						Collections.sort(mArchivePictureHolderList, new ArchiveHolderComparator());
						
						ArrayList<YearArchiveHolder> yearList = makeYearArchiveHolderList(mArchivePictureHolderList);
						
						Message msg;
						msg = mRespHandler.obtainMessage();
						msg.what = 20;
						msg.obj = yearList;
						mRespHandler.sendMessage(msg);
						break;
				}
			
			} catch (Exception e) {
				// A missing pics array, or a missing id, filename, show_date or show_time in any
				// picture, aborts the whole parse with 19; no partial list is sent.
				mRespHandler.sendEmptyMessage(19);
				e.printStackTrace();
			}
		}
		
		private void addArchivePictureToHolder(BlessingPicture picture) {
			// Pictures rejected by Helper.picNeedToBeAddedToArchive are dropped here.
			boolean needToBeAdded = Helper.picNeedToBeAddedToArchive(picture);
			if (!needToBeAdded) {
				return;
			}
			
			int month = Helper.getMonthFromString(picture.getShowDate());
			
			String monthText = Helper.monthToString(month);
			String year = Helper.getYearFromDateStr(picture.getShowDate());
			String monthShort = Helper.getMonthShortStrFromDate(picture.getShowDate());
			
			// Holders are keyed by month text plus year. The first holder matching both gets the
			// picture; otherwise a new holder is appended, and the empty-list branch does the
			// same.
			if (mArchivePictureHolderList.size() != 0) {
				boolean added = false;
				for (ArchivePictureHolder apictHolder : mArchivePictureHolderList) {
					if (apictHolder.getMonthText().equals(monthText) && apictHolder.getYear().equals(year)) {
						added = true;
						apictHolder.addBlessingPicture(picture);
						break;
					}
				}
				if (!added) {
					ArchivePictureHolder holder = new ArchivePictureHolder(monthText, year, monthShort);
					holder.addBlessingPicture(picture);
					mArchivePictureHolderList.add(holder);
				}
			} else {
				ArchivePictureHolder holder = new ArchivePictureHolder(monthText, year, monthShort);
				holder.addBlessingPicture(picture);
				mArchivePictureHolderList.add(holder);
			}
		}
		
		private ArrayList<YearArchiveHolder> makeYearArchiveHolderList(ArrayList<ArchivePictureHolder> arrList) {
			ArrayList<YearArchiveHolder> yearArr = new ArrayList<YearArchiveHolder>();
			ArrayList<String> years = new ArrayList<String>();
			
			// Collects distinct years in first-seen order, and since the holder list was sorted
			// first, that follows the sorted order. An empty holder list gives an empty result,
			// and minDate is then never read.
			for (ArchivePictureHolder apictHolder : arrList) {
				if (!years.contains(apictHolder.getYear())) {
					years.add(apictHolder.getYear());
				}
			}
			
			for (String year : years) {
				ArrayList<ArchivePictureHolder> months = new ArrayList<ArchivePictureHolder>();
				for (ArchivePictureHolder apictHolder : arrList) {
					if (year.equals(apictHolder.getYear())) {
						months.add(apictHolder);
					}
				}
				//add months that have no image, skipping those before the earliest picture
				for (String mon : Helper.months) {
					String monthShort = Helper.monthToShortMonth(mon);
					// Example: if Helper.getMonthFromString(minDate) gives 3 and minDate's year is
					// 2015, months whose short form parses to 1 or 2 get no empty holder in 2015.
					// In 2016 no month is skipped.
					if (Integer.parseInt(monthShort) < Helper.getMonthFromString(minDate) 
							&& Integer.parseInt(Helper.getYearFromDateStr(minDate)) == Integer.parseInt(year)) {
						continue;
					}
					boolean isMissing = true;
					for (ArchivePictureHolder apictHolder : months) {
						// Matching uses contains, not equals. isMissing stays true only when no
						// holder's month text contains mon, and then an empty holder is added.
						if (apictHolder.getMonthText().contains(mon)) {
							isMissing = false;
							break;
						}
					}
					if (isMissing) {
						// An empty holder for a month with no pictures, using the name from
						// Helper.months as its month text.
						ArchivePictureHolder noImgMonth = new ArchivePictureHolder(mon, year, monthShort);
						months.add(noImgMonth);
					}
				}
				
				//sort the list base on month
				Collections.sort(months, new ArchiveHolderComparator());
				
				// Filled-in months were appended after the real ones, so the sort above puts them
				// back in calendar order before the year is wrapped.
				YearArchiveHolder yearArchive = new YearArchiveHolder(year, months);
				yearArr.add(yearArchive);
			}
			
			return yearArr;
		}
		
		class ArchiveHolderComparator implements Comparator<ArchivePictureHolder> {
			@Override
			public int compare(ArchivePictureHolder apictHolder1,
					ArchivePictureHolder apictHolder2) {
				// A new formatter for each call. The text is built as year-monthShort-1, so a
				// holder for 2014 with month 12 gives 2014-12-1, which compares before 2015-1-1.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				int ret;
				try {
					Date d1 = formatter.parse(apictHolder1.getYear() + "-" + apictHolder1.getMonthShort() + "-1");
					Date d2 = formatter.parse(apictHolder2.getYear() + "-" + apictHolder2.getMonthShort() + "-1");
					
					ret = d1.compareTo(d2);
				} catch (Exception e) {
					e.printStackTrace();
					// Any parse failure ranks the first holder after the second.
					ret = 1;
				}
				return ret;
			}
		}
	
	}

}
