/*
 * An immutable record of the signed-in user: numeric id, name and email, all set once in the
 * constructor and exposed only through getters.
 */
package com.priralin.dailyconfesson.model;

/**
 * The signed-in user, as kept in the local database.
 */
public class CurrentUser {
    private int mId;
    private String mUsername;
    private String mEmail;

    public CurrentUser(int id, String username, String email) {
        mId = id;
        mUsername = username;
        mEmail = email;
    }

    public int getId() {
        return mId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getEmail() {
        return mEmail;
    }
}
