package com.google.firebase.appindexing;

/** Stand-in for Firebase App Indexing's Action, which no registry serves: a named URL. */
public final class Action {
    public final String name;
    public final String url;

    public Action(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
