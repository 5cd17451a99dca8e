/*
 * Holds three encrypted track strings, an expiry string and a service code, set and read through
 * public accessors with no checks; each value stays null until set.
 */
package com.nornevo.android.model;

public class SimcentMSRCard {
    /**
     * The fields lack the m prefix the accessors use, so bean-style tools see properties named
     * mEncryptedTrack1 and so on rather than the field names.
     */
    private String encryptedTrack1;
    private String encryptedTrack2;
    private String encryptedTrack3;
    private String expridate;
    private String serviceCode;

    public SimcentMSRCard() {

    }


    // section for the getting of data
    public String getmEncryptedTrack1() {
        return encryptedTrack1;
    }

    public String getmEncryptedTrack2() {
        return encryptedTrack2;
    }

    public String getmEncryptedTrack3() {
        return encryptedTrack3;
    }

    public String getmExpridate() {
        return expridate;
    }

    public String getmServiceCode() {
        return serviceCode;
    }


    // Section for the setting the data
    public void setmEncryptedTrack1(String mEncryptedTrack1) {
        this.encryptedTrack1 = mEncryptedTrack1;
    }

    public void setmEncryptedTrack2(String mEncryptedTrack2) {
        this.encryptedTrack2 = mEncryptedTrack2;
    }

    public void setmEncryptedTrack3(String mEncryptedTrack3) {
        this.encryptedTrack3 = mEncryptedTrack3;
    }

    public void setmExpridate(String mExpridate) {
        this.expridate = mExpridate;
    }

    public void setmServiceCode(String mServiceCode) {
        this.serviceCode = mServiceCode;
    }


}
