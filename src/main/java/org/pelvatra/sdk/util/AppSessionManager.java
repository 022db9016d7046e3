/*
 * Keeps the signed-in user in the app's private SharedPreferences as one Gson JSON string under
 * KEY_USER. The constructor opens the file and creates a single editor that saveUser and
 * clearSession reuse, and getUser parses the string back into a new User.
 */
package org.pelvatra.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.pelvatra.sdk.restapi.model.User;

public class AppSessionManager {
    public static final String PREF_NAME = "PelvaTraPlayerSDK";

    public SharedPreferences pref;
    public SharedPreferences.Editor editor;
    public Context _context;

    public int PRIVATE_MODE = Context.MODE_PRIVATE;

    public static final String KEY_USER = "user";

    public AppSessionManager(Context context){
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void saveUser(User user) {
        Gson gson = new Gson();
        // convert java object to JSON format,
        String userString = gson.toJson(user);
        editor.putString(KEY_USER, userString);
        // apply queues the disk write in the background, while commit writes synchronously and
        // blocks until it is done.
        editor.apply();
        editor.commit();
    }

    public User getUser() {
        User user = null;
        // A null default means getUser returns null when nothing was saved or after clearSession.
        String userString = pref.getString(KEY_USER, null);
        if(userString != null) {
            Gson gson = new Gson();
            user = gson.fromJson(userString, User.class);
        }
        return user;
    }

    public void clearSession() {
        // Removes every key in the preferences file, not only KEY_USER.
        editor.clear();
        editor.apply();
        editor.commit();
    }
}
