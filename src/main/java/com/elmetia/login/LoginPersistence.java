package com.elmetia.login;

import android.content.Context;
import android.text.TextUtils;

import com.kryptanium.util.KTLog;
import com.kryptanium.util.PreferenceUtil;
import com.elmetia.model.UserModel;
import com.elmetia.model.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The users who logged in on this device, the latest first, kept in the preference
 * "kt_login_users" and held in memory once read.
 */
public class LoginPersistence {
    private static ArrayList<UserModel> users;

    /** Reads the saved users when they are not held yet, or again when reload is set; then runs done. */
    public static synchronized void refresh(Context context, boolean reload, Runnable done) {
        if (users == null || reload) {
            // The list is replaced before reading. On an unreadable entry it keeps the users read
            // so far, and it is read again only when reload is set.
            users = new ArrayList<UserModel>();
            try {
                // A missing preference reads as an empty array.
                JSONArray array = new JSONArray(PreferenceUtil.getPreferences(context).getString("kt_login_users", "[]"));
                for (int i = 0; i < array.length(); i++) {
                    users.add(UserModel.fromJson(array.getJSONObject(i)));
                }
            } catch (Exception e) {
                KTLog.e("LoginPersistence", "saved users unreadable", e);
            }
        }
        if (done != null) {
            // done runs on the calling thread while the lock is held.
            done.run();
        }
    }

    /** The saved users; with namedOnly, only those who have a user name to log in with. */
    public static synchronized ArrayList<UserModel> loadUserModels(Context context, boolean namedOnly) {
        refresh(context, false, null);
        // A new list is returned, but it holds the same UserModel objects as the cache.
        ArrayList<UserModel> result = new ArrayList<UserModel>();
        for (UserModel user : users) {
            if (!namedOnly || !TextUtils.isEmpty(user.username)) {
                result.add(user);
            }
        }
        return result;
    }

    public static synchronized void saveUser(Context context, UserProfile profile) {
        refresh(context, false, null);
        UserModel saved = new UserModel();
        saved.userId = profile.userId;
        saved.username = profile.username;
        // The loop runs backwards so a removal does not shift entries still to check. Every entry
        // with this userId is removed.
        for (int i = users.size() - 1; i >= 0; i--) {
            if (users.get(i).userId.equals(saved.userId)) {
                users.remove(i);
            }
        }
        // The new entry goes first, keeping the latest user at the front.
        users.add(0, saved);
        JSONArray array = new JSONArray();
        for (UserModel user : users) {
            array.put(user.toJson());
        }
        PreferenceUtil.putString(context, "kt_login_users", array.toString());
    }
}
