/*
 * Holds a PAN, an expiry string, three track strings, and separate month and year strings, all
 * unchecked and null until set. Each accessor carries an m prefix except those for month and year.
 */
package com.nornevo.android.model;

public class SppMSRCard {

    private String panNumber;
    private String expDate;
    private String track1;
    private String track2;
    private String track3;
    /**
     * Month and year are stored apart from expDate; nothing here derives one from the other, so
     * callers must keep them consistent.
     */
    private String month;
    private String year;

    public SppMSRCard() {

    }

    public String getMonth() {
        return month;
    }

    public String getYear() {
        return year;
    }

    public String getmExpDate() {
        return expDate;
    }

    public String getmPanNumber() {
        return panNumber;
    }

    public String getmTrack1() {
        return track1;
    }

    public String getmTrack2() {
        return track2;
    }

    public String getmTrack3() {
        return track3;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setmExpDate(String mExpDate) {
        this.expDate = mExpDate;
    }

    public void setmPanNumber(String mPanNumber) {
        this.panNumber = mPanNumber;
    }

    public void setmTrack1(String mTrack1) {
        this.track1 = mTrack1;
    }

    public void setmTrack2(String mTrack2) {
        this.track2 = mTrack2;
    }

    public void setmTrack3(String mTrack3) {
        this.track3 = mTrack3;
    }

    /**
     * Prints the PAN, expiry and all three tracks in full under m-prefixed labels, with null
     * fields shown as null; month and year are not included.
     */
    @Override
    public String toString() {
        return "SppMSRCard{" +
                "mPanNumber='" + panNumber + '\'' +
                ", mExpDate='" + expDate + '\'' +
                ", mTrack1='" + track1 + '\'' +
                ", mTrack2='" + track2 + '\'' +
                ", mTrack3='" + track3 + '\'' +
                '}';
    }
}
