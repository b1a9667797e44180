/*
 * Pairs a year with its list of months. The list is kept exactly as passed, so any later change
 * the caller makes to it shows through the getter.
 */
package com.priralin.dailyconfesson.model;

import java.util.ArrayList;

/**
 * The archive months of one year.
 */
public class YearArchiveHolder {
    private String mYear;
    private ArrayList<ArchivePictureHolder> mArchivePictureHolderList;

    public YearArchiveHolder(String year, ArrayList<ArchivePictureHolder> months) {
        mYear = year;
        mArchivePictureHolderList = months;
    }

    public ArrayList<ArchivePictureHolder> getArchivePictureHolderList() {
        return mArchivePictureHolderList;
    }
}
