/*
 * Static helpers for month names, date strings, the archive check, unit conversion, spinner
 * positions and file output. Dates are built from Calendar as unpadded "year-month-day" text and
 * parsed back with SimpleDateFormat. The archive check combines a picture's show date with an hour
 * stored in "daily_verses_preferences". Several helpers reach the app context through
 * DailyVersesApplication.getContext(), so they need the application to exist first.
 */
package com.priralin.dailyconfesson.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.model.BlessingPicture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Helper{

    public static String TAG = "MyLog";

    /**
     * Parallel to monthsShort: index i in one matches index i in the other. The names use forms
     * such as "JUNE" and "SEPT", so lookups must match them exactly.
     */
    public static final String[] months = {"JAN","FEB","MAR","APR","MAY","JUNE","JULY","AUG","SEPT","OCT","NOV","DEC"};

    public static final String[] monthsShort = {"01","02","03","04","05","06","07","08","09","10","11","12"};

    /**
     * For example "SEPT" returns "09"; a name not in the table returns null.
     */
    public static String monthToShortMonth(String m){
        for (int i = 0; i < months.length; i++) {
            if (months[i].equals(m))
                return monthsShort[i];
        }
        return null;
    }

    /**
     *  Converts uri to actual file path
     */
    public static String uriToPath(Uri contentUri) {
        if (contentUri == null) {
            return null;
        }
        // Queries the DATA column. If a row exists its value is returned, and with no row the
        // result is null. If the query gives a null cursor, the Uri's own path is returned
        // instead.
        String[] proj = {MediaStore.Images.Media.DATA};
        ContentResolver cr = DailyVersesApplication.getContext().getContentResolver();
        Cursor cursor = cr.query(contentUri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            String path = cursor.moveToFirst() ? cursor.getString(column_index) : null;
            cursor.close();
            return path;
        }
        return contentUri.getPath();
    }

    public static final String getCurrentDate(){
        StringBuilder sb = new StringBuilder("");
        Calendar c = Calendar.getInstance();
        // Month and day are not zero-padded, so March gives "3", not "03".
        sb.append(String.valueOf(c.get(Calendar.YEAR))).append("-")
                .append(String.valueOf((c.get(Calendar.MONTH)+1))).append("-")
                .append(String.valueOf((c.get(Calendar.DAY_OF_MONTH))));
        return sb.toString();
    }

    public static final String getCurrentDateForArchive(){
        StringBuilder sb = new StringBuilder("");
        Calendar c = Calendar.getInstance();
        // Appends " H-00-00" with the current hour, which matches the "yyyy-MM-dd HH-mm-ss"
        // pattern parsed in picNeedToBeAddedToArchive.
        sb.append(String.valueOf(c.get(Calendar.YEAR))).append("-")
                .append(String.valueOf((c.get(Calendar.MONTH)+1))).append("-")
                .append(String.valueOf((c.get(Calendar.DAY_OF_MONTH)) + " "
                        + String.valueOf((c.get(Calendar.HOUR_OF_DAY)) + "-00-00"))
                );
        return sb.toString();
    }

    public static final String getPreviousDayDate(){
        StringBuilder sb = new StringBuilder("");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // Calendar.add rolls across month and year boundaries, so the first of a month gives the
        // last day of the previous month.
        c.add(Calendar.DATE, -1);

        sb.append(String.valueOf(c.get(Calendar.YEAR))).append("-")
                .append(String.valueOf((c.get(Calendar.MONTH)+1))).append("-")
                .append(String.valueOf((c.get(Calendar.DAY_OF_MONTH))));
        return sb.toString();
    }

    /**
     * Returns true only when the show date is not today and the picture's scheduled hour is
     * strictly earlier than the current hour. Any failure to parse the date returns false.
     */
    public static boolean picNeedToBeAddedToArchive(BlessingPicture bp){

        //first check if picture show date isn't current date
        try {
            String currentDate = Helper.getCurrentDate();
            String pictureShowDate = bp.getShowDate();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date1 = sdf.parse(currentDate);
            Date date2 = sdf.parse(pictureShowDate);

            // A show date in the future passes this check but fails the comparison at the end.
            if(date1.compareTo(date2) == 0){
                return false;
            }
        }catch (Exception e){
            return false;
        }

        String currentDate = getCurrentDateForArchive();
        String picShowDate = bp.getShowDate();
        SharedPreferences settings = DailyVersesApplication.getContext().getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);

        String picShowTime;
        // A morning picture uses the stored hour as is (default 9). Any other picture uses the
        // afternoon hour (default 3) plus 12, so 3 gives "<showDate> 15-00-00".
        if(bp.getShowTime().equals("morning")) {
            int morningHour = settings.getInt("morning_time", 9);
            picShowTime = picShowDate+" "+String.valueOf(morningHour)+"-00-00";
        }else{
            int afternoonHour = settings.getInt("afternoon_time", 3);
            picShowTime = picShowDate+" "+String.valueOf(AMPMTimeTo24Format(afternoonHour,2))+"-00-00";
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
            Date date1 = sdf.parse(currentDate);
            Date date2 = sdf.parse(picShowTime);

            // This is the same as date2 before date1. Because the current time is cut down to the
            // hour, a picture at hour 15 checked during hour 15 gives false.
            return (date2.compareTo(date1)<=0 && date2.compareTo(date1) != 0);

        } catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    public static String monthToString(int month){
        // month must be 1 to 12; 0 or 13 throws ArrayIndexOutOfBoundsException.
        return months[month-1];
    }

    //get year string from date string format:  2016-02-19
    public static String getYearFromDateStr(String date){
        // Splits on "-" without validation, so input lacking the part asked for throws
        // ArrayIndexOutOfBoundsException.
        String[] splitter = date.split("-");
        return splitter[0];
    }

    //get month number from date string format:  2016-02-19
    public static int getMonthFromString(String date){
        String[] splitter = date.split("-");
        // parseInt accepts leading zeros, so "02" gives 2.
        return Integer.parseInt(splitter[1]);
    }

    //get month number from date string format:  2016-02-19
    public static final String getMonthShortStrFromDate(String date){
        // Returns the text unchanged, so "02" stays "02".
        String[] splitter = date.split("-");
        return splitter[1];
    }

    public static final int convertDpToPx(int dp){
        Resources r = DailyVersesApplication.getContext().getResources();
        // Scales by display density and truncates: at density 1.5, 3 dp is 4.5 and returns 4.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    public static final int AMPMTimeTo24Format(int time,int flag){
        // Flag 1 returns the hour unchanged and any other flag adds 12, so (3, 2) gives 15. There
        // is no range check, so 12 with flag 2 gives 24.
        if(flag == 1){
            return time;
        }else{
            return 12+time;
        }
    }

    public static boolean canSeeArchive(String year, String month){
        Calendar c = Calendar.getInstance();
        int currentMonth = c.get(c.MONTH);
        int currentYear = c.get(c.YEAR);

        int m = 0;

        // A name not found leaves m at 0 (January). The index is zero-based, the same as
        // Calendar.MONTH.
        for (int i = 0; i < months.length; i++) {
            if(month.equals(months[i])){
                m = i;
                break;
            }
        }

        // A year that is not numeric throws NumberFormatException. Example: "MAR" in the current
        // year while the current month is June gives m=2 and currentMonth=5, so the result is
        // true.
        int y = Integer.parseInt(year);

        if(y < currentYear){
            return true;
        }else if(y==currentYear){
            if(m<=currentMonth){
                return true;
            }
        }
        return false;
    }

    public static boolean saveDefaultAvatar(String path){
        try {
            Context context = DailyVersesApplication.getContext();
            // Writes the bundled default image as PNG at path, replacing any file there. The path
            // is saved under "key_user_avatar" only after the write succeeds; any exception
            // returns false.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.user_default);
            File f = new File(path);
            FileOutputStream out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

            SharedPreferences settings = context.getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("key_user_avatar", path);
            editor.commit();

            return  true;

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public static final int getAMSpinnerSelection(String[] array, int time){
        // 0 returns index 0 directly. Otherwise the first entry containing the digits wins, so 1
        // can match "10" or "11" if either comes earlier. If nothing matches, the hour itself is
        // returned as the index.
        if (time == 0)
            return time;
        String t = String.valueOf(time);

        for (int i = 0; i < array.length; i++) {
            if (array[i].contains(t))
                return i;
        }
        return time;
    }

    public static final int getPMSpinnerSelection(String[] array, int time){
        // Uses the same matching as getAMSpinnerSelection, so the same substring and fallback
        // rules apply.
        if (time == 0)
            return time;
        String t = String.valueOf(time);

        for (int i = 0; i < array.length; i++) {
            if (array[i].contains(t))
                return i;
        }
        return time;
    }

    /**
     * Java-serializes the picture, without its transient views, into "cached_image" inside the
     * DailyConfession folder. Its Comment and Like lists must hold Serializable elements. Any
     * exception, including a folder that could not be created, returns false.
     */
    public static boolean serializePictureToFile(BlessingPicture p){
        // Make sure the app folder exists before writing the cache file.
        File appFile = new File(Environment.getExternalStorageDirectory()+"/DailyConfession");
        if(!appFile.exists()){
            appFile.mkdir();
        }
        final File cacheFile = new File(Environment.getExternalStorageDirectory()+"/DailyConfession", "cached_image");
        try {
            ObjectOutputStream oout = new ObjectOutputStream(new FileOutputStream(cacheFile));
            oout.writeObject(p);
            oout.flush();
            oout.close();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True only when date1 is strictly before date2. A null pattern means "yyyy-MM-dd", and a
     * ParseException returns false.
     */
    public static boolean compareDate(String date1, String date2, String formatPatt){

        try {
            String formatPattern = formatPatt == null?"yyyy-MM-dd":formatPatt;

            SimpleDateFormat sdf= new SimpleDateFormat(formatPattern);
            Date d1= sdf.parse(date1);
            Date d2= sdf.parse(date2);

            return d1.compareTo(d2) < 0;

        }catch (ParseException e){
            return false;
        }
    }
}
