/*
 * Keeps the VPN's per-app allow and black lists as string sets in one private preferences file,
 * and lists installed package names. Black-list access logs failures instead of throwing, and the
 * allow list is only read here.
 */
package com.rentenix.vpncore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

import logging.Logger;

public class VpnCore {
    public static Set<String> getAllowApps(Context context) {
        // Returns an empty set when the key was never written; unlike getBlackApps, exceptions
        // reach the caller.
        return getPrefs(context).getStringSet("allow_apps", new HashSet<String>());
    }

    public static Set<String> getBlackApps(Context context) {
        try {
            return getPrefs(context).getStringSet("app_black_list", new HashSet<String>());
        } catch (Throwable e) {
            Logger.log("getBlackApps : " + e);
            // Callers get null rather than an empty set, for example when the key holds a value
            // that is not a string set.
            return null;
        }
    }

    /**
     * All three accessors share the "app_filter" file.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("app_filter", Context.MODE_PRIVATE);
    }

    public static void setBlackApps(@NonNull Context context, Set<String> set) {
        try {
            SharedPreferences.Editor edit = getPrefs(context).edit();
            edit.putStringSet("app_black_list", set);
            // apply updates the in-memory values at once and writes to disk in the background.
            edit.apply();
        } catch (Throwable e) {
            Logger.log("setBlackApps : " + e);
        }
    }

    /**
     * Names of the installed packages (all of them from API 30 through QUERY_ALL_PACKAGES).
     */
    public static Set<String> getInstalledPackages(Context context) {
        Set<String> names = new HashSet<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            names.add(info.packageName);
        }
        return names;
    }
}
