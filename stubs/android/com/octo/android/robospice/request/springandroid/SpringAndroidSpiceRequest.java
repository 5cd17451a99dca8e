package com.octo.android.robospice.request.springandroid;

import com.octo.android.robospice.request.SpiceRequest;

/**
 * Stand-in for robospice-spring-android, which no registry serves. The app's requests build their
 * own RestTemplate, so only the result type is passed on.
 */
public abstract class SpringAndroidSpiceRequest<T> extends SpiceRequest<T> {
    public SpringAndroidSpiceRequest(Class<T> clazz) {
        super(clazz);
    }
}
