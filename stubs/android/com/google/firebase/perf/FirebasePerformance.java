package com.google.firebase.perf;

import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;

/** Stand-in for Firebase Performance, which no registry serves: measurements go nowhere. */
public final class FirebasePerformance {
    private static final FirebasePerformance instance = new FirebasePerformance();

    public static FirebasePerformance getInstance() {
        return instance;
    }

    /**
     * Drops name; a real Firebase Performance trace is reported under it.
     */
    public Trace newTrace(String name) {
        return new Trace();
    }

    public HttpMetric newHttpMetric(String url, String httpMethod) {
        return new HttpMetric();
    }

    public static final class HttpMethod {
        public static final String POST = "POST";
    }
}
