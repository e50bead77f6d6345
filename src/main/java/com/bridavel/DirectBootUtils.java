/*
 * Reports whether the current Android user's storage is unlocked, and treats devices before
 * Android N as always unlocked. isUnlocked is the entry point. isUserUnlocked caches a positive
 * answer in the volatile flag and, under the class lock that guards the cached UserManager, calls
 * checkUserUnlocked to query the system service. A false answer is never cached, so it is checked
 * again on the next call.
 */
package com.bridavel;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;

import androidx.annotation.GuardedBy;
import androidx.annotation.RequiresApi;

public class DirectBootUtils {

    @GuardedBy("DirectBootUtils.class")
    public static UserManager userManager;

    public static volatile boolean unlocked = !isAndroidNOrLater();

    public static boolean isAndroidNOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    @TargetApi(24)
    @GuardedBy("DirectBootUtils.class")
    @RequiresApi(Build.VERSION_CODES.N)
    public static boolean checkUserUnlocked(Context context) {
        boolean foundUnlocked = false;
        // At most two attempts are made. A NullPointerException from UserManager drops the cached
        // manager so that the second attempt fetches it again; if both attempts throw, the result
        // stays false.
        for (int i = 1; i <= 2; i++) {
            if (userManager == null) {
                userManager = context.getSystemService(UserManager.class);
            }
            if (userManager == null) {
                // A missing UserManager service is treated as unlocked, as is a user that is not
                // running.
                foundUnlocked = true;
                break;
            }
            try {
                foundUnlocked = userManager.isUserUnlocked() || !userManager.isUserRunning(android.os.Process.myUserHandle());
                break;
            } catch (NullPointerException e) {
                Log.w("DirectBootUtils", "Failed to check if user is unlocked.", e);
                userManager = null;
            }
        }
        if (foundUnlocked) {
            userManager = null;
        }
        return foundUnlocked;
    }

    public static boolean isUnlocked(Context context) {
        return !isAndroidNOrLater() || isUserUnlocked(context);
    }

    @TargetApi(24)
    @RequiresApi(Build.VERSION_CODES.N)
    public static boolean isUserUnlocked(Context context) {
        if (unlocked) {
            return true;
        }

        synchronized (DirectBootUtils.class) {
            if (unlocked) {
                return true;
            }

            boolean checkUserUnlocked = checkUserUnlocked(context);

            if (checkUserUnlocked) {
                unlocked = checkUserUnlocked;
            }
            return checkUserUnlocked;
        }
    }
}
