package com.google.firebase.perf.metrics;

/** Stand-in for Firebase Performance's HttpMetric, which no registry serves: records nothing. */
public final class HttpMetric {
    public void start() {
    }

    public void stop() {
    }

    public void setRequestPayloadSize(long bytes) {
    }

    public void setHttpResponseCode(int code) {
    }
}
