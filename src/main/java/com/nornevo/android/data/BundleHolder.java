/*
 * Wraps one Bundle made at construction; the put methods write into it, and getBundle returns that
 * same instance, not a copy.
 */
package com.nornevo.android.data;

import android.os.Bundle;

public class BundleHolder {

    // holds the bundle while creating it
    private Bundle bundle = new Bundle();

    public BundleHolder() {

    }

    public Bundle getBundle() {
        return bundle;
    }

    public void putDouble(String key, double value) {
        bundle.putDouble(key, value);
    }

    public void putString(String key, String value) {
        bundle.putString(key, value);
    }
}
