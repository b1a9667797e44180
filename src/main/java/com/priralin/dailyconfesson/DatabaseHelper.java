/*
 * Keeps the signed-in user in SQLite through a process-wide singleton. One table holds user
 * records and a second table holds at most the id of the current user. addNewUser writes the
 * record and makes it current, and hasCurrentUser and getCurrentUser read the current user back
 * through that id. deleteUser clears both tables and the stored avatar URL.
 */
package com.priralin.dailyconfesson;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priralin.dailyconfesson.model.CurrentUser;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "daily_verses_db";
    private static final String TABLE_USERS = "table_users";
    private static final String TABLE_CURRENT_USER = "table_current_user";

    // currently logged in user table
    private static final String CURRENT_USER_ROW_ID = "_id";
    private static final String CURRENT_USER_USER_ID = "current_user_user_id";

    // users table
    private static final String USER_ROW_ID = "_id";
    private static final String USER_ID = "user_id";
    private static final String USER_USERNAME = "user_username";
    private static final String USER_EMAIL = "user_email";

    /**
     * The holder class is initialised on the first call, so the helper is built only then. That
     * first call must come after DailyVersesApplication has stored its Context.
     */
    public static DatabaseHelper getInstance() {
        return SingletonHolder.mHelper;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        /** create users table **/
        String createUsersTableQuery = "CREATE TABLE IF NOT EXISTS " + TABLE_USERS + "("
                + USER_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + USER_ID + " INTEGER, "
                + USER_USERNAME + " TEXT, "
                + USER_EMAIL + " TEXT )";

        /** create current user table( will contain only one user )*/
        String createCurrentUserTableQuery = "CREATE TABLE IF NOT EXISTS " + TABLE_CURRENT_USER + "("
                + CURRENT_USER_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CURRENT_USER_USER_ID + " INTEGER )";

        db.execSQL(createUsersTableQuery);
        db.execSQL(createCurrentUserTableQuery);
    }

    /** adds new user to the user's table and sets as current user **/
    public void addNewUser(CurrentUser user) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(USER_ID, user.getId());
        values.put(USER_USERNAME, user.getUsername());
        values.put(USER_EMAIL, user.getEmail());
        // A user id that is already stored gets a second row here, because the user_id column has
        // no unique constraint.
        db.insert(TABLE_USERS, null, values);

        // Clearing the table before the insert keeps at most one current-user row, so the last
        // user added is always the current one.
        db.execSQL("DELETE FROM " + TABLE_CURRENT_USER);
        ContentValues currUserValues = new ContentValues();
        currUserValues.put(CURRENT_USER_USER_ID, user.getId());
        db.insert(TABLE_CURRENT_USER, null, currUserValues);
    }

    /** checks if table for current user contains a user**/
    public boolean hasCurrentUser() {
        SQLiteDatabase db = getReadableDatabase();
        // Any row at all counts as a current user; the id inside the row is not checked against
        // the users table.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CURRENT_USER, null);
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /** gets the current user**/
    public CurrentUser getCurrentUser() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CURRENT_USER, null);
        if (cursor.moveToFirst()) {
            int userId = cursor.getInt(cursor.getColumnIndex(CURRENT_USER_USER_ID));
            // Looks up the users row by user_id; with several rows for the same id, the first row
            // the query returns is used.
            Cursor c = db.query(TABLE_USERS, null, USER_ID + "=?", new String[] { String.valueOf(userId) }, null, null, null);
            if (c.moveToFirst()) {
                int usernameColId = c.getColumnIndex(USER_USERNAME);
                int emailColId = c.getColumnIndex(USER_EMAIL);
                String username = c.getString(usernameColId);
                String email = c.getString(emailColId);
                CurrentUser user = new CurrentUser(userId, username, email);
                c.close();
                cursor.close();
                return user;
            }
            c.close();
        }
        cursor.close();
        // Returns null in two cases: when there is no current-user row, and when the stored id has
        // no matching users row.
        return null;
    }

    /** deletes current user **/
    public void deleteUser(){
        SQLiteDatabase db = getWritableDatabase();
        // Both tables are emptied, so afterwards hasCurrentUser returns false and getCurrentUser
        // returns null.
        db.execSQL("DELETE FROM " + TABLE_CURRENT_USER);
        db.execSQL("DELETE FROM " + TABLE_USERS);

        // delete user's avatar
        SharedPreferences prefs = DailyVersesApplication.getContext().getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
        // commit writes the removal synchronously before returning.
        prefs.edit().remove("key_user_avatar_url").commit();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static class SingletonHolder {
        /**
         * Java runs this initialiser only when mHelper is first accessed, which makes creation
         * lazy and thread-safe without locking.
         */
        public static DatabaseHelper mHelper = new DatabaseHelper(DailyVersesApplication.getContext());
    }
}
