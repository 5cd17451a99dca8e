/*
 * Holds one line of a history record (cost, quantity, description, total), filled by Jackson with
 * unknown keys ignored and passed between Android components as a Parcelable. Each field is a
 * boxed type, so it can be null. The parcel code writes and reads the fields with writeValue and
 * readValue, which carry nulls through, in one fixed order.
 */
package com.nornevo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.text.NumberFormat;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryLineItem implements Parcelable {
    private Double cost;
    private Long quantity;
    private String description;
    private Double total;

    /**
     * Formats the total with the caller's formatter; a null total makes NumberFormat.format throw,
     * and that or any other exception yields an empty string.
     */
    public String formatTotal(NumberFormat currencyFormatter) {
        try {
            return currencyFormatter.format(total);
        } catch (Exception e) {
            return "";
        }
    }

    public Double getCost() {
        return cost;
    }

    public String getDescription() {
        return description;
    }


    public Long getQuantity() {
        return quantity;
    }

    public Double getTotal() {
        return total;
    }


    public void setCost(Double cost) {
        this.cost = cost;
    }


    public void setDescription(String description) {
        this.description = description;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }

    public void setTotal(Double total) {
        this.total = total;
    }



    public int describeContents() {
        return 0;
    }


    /** save object in parcel */
    @Override
    public void writeToParcel(
            Parcel out, int flags) {

        // Order is cost, quantity, description, total, and it must match the parcel constructor.
        out.writeValue(cost);
        out.writeValue(quantity);
        out.writeValue(description);
        out.writeValue(total);

    }

    /**
     * Android calls this creator to rebuild items through the private parcel constructor.
     */
    public static final Parcelable.Creator<HistoryLineItem> CREATOR
            = new Parcelable.Creator<HistoryLineItem>() {
        public HistoryLineItem createFromParcel(Parcel in) {
            return new HistoryLineItem(in);
        }

        @Override
        public HistoryLineItem[] newArray(int size) {
            return new HistoryLineItem[size];
        }
    };

    /** recreate object from parcel */
    private HistoryLineItem(Parcel in) {

        // Each readValue result is cast to the type written at the same position; reordering
        // either side misreads fields or fails the cast.
        cost = (Double) in.readValue(Double.class.getClassLoader());
        quantity = (Long) in.readValue(Long.class.getClassLoader());
        description = (String) in.readValue(String.class.getClassLoader());
        total = (Double) in.readValue(Double.class.getClassLoader());

    }

    /**
     * Leaves every field null so Jackson or a caller can fill the item through the setters.
     */
    public HistoryLineItem() {

    }
}
