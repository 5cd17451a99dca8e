package com.google.firebase.appindexing;

/** Stand-in for Firebase App Indexing, which no registry serves: reports go nowhere. */
public final class FirebaseUserActions {
    private static final FirebaseUserActions instance = new FirebaseUserActions();

    public static FirebaseUserActions getInstance() {
        return instance;
    }

    public void start(Action action) {
    }

    public void end(Action action) {
    }
}
