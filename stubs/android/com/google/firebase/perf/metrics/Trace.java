package com.google.firebase.perf.metrics;

/** Stand-in for Firebase Performance's Trace, which no registry serves: records nothing. */
public final class Trace {
    public void start() {
    }

    public void stop() {
    }

    public void putAttribute(String name, String value) {
    }
}
