/*
 * Holds a card number, expiry date and cardholder name as unchecked strings, null until set; the
 * accessors carry an m prefix the fields lack, so bean property names differ from the field names.
 */
package com.nornevo.android.model;

public class SppEMVCardInfo {
    private String cardNumber;
    private String expDate;
    private String cardHolderName;

    public String getmCardHolderName() {
        return cardHolderName;
    }

    public String getmCardNumber() {
        return cardNumber;
    }

    public String getmExpDate() {
        return expDate;
    }

    public void setmCardHolderName(String mCardName) {
        this.cardHolderName = mCardName;
    }

    public void setmCardNumber(String mCardNumber) {
        this.cardNumber = mCardNumber;
    }

    public void setmExpDate(String mExpDate) {
        this.expDate = mExpDate;
    }
}
