/*
 * A mutable holder filled one picture at a time by addBlessingPicture. getArchivePictures hands
 * out the live list, so readers such as ArchiveAdapter see later additions, and they could change
 * the list too.
 */
package com.priralin.dailyconfesson.model;

import java.util.ArrayList;

/**
 * One month of the archive: its label (e.g. "FEB"), year, two-digit month and pictures.
 */
public class ArchivePictureHolder {
    private String mMonthText;
    private String mYear;
    private String mMonthShort;
    /**
     * Starts empty rather than null, so a month with no pictures gives an empty list, which
     * ArchiveAdapter checks with isEmpty.
     */
    private ArrayList<BlessingPicture> mArchivePictures = new ArrayList<BlessingPicture>();

    public ArchivePictureHolder(String monthText, String year, String monthShort) {
        mMonthText = monthText;
        mYear = year;
        mMonthShort = monthShort;
    }

    public String getMonthText() {
        return mMonthText;
    }

    public String getYear() {
        return mYear;
    }

    public String getMonthShort() {
        return mMonthShort;
    }

    public void addBlessingPicture(BlessingPicture picture) {
        mArchivePictures.add(picture);
    }

    public ArrayList<BlessingPicture> getArchivePictures() {
        return mArchivePictures;
    }
}
