package com.bridavel;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Crash reports. The app has no crash-report endpoint, so a report is written to the app log
 * (Logger), from where the log viewer can send it by e-mail.
 */
public class ErrorReporter {

    /**
     * -1 when the package info cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static void sendReport(Context context, ReportData data) throws ReportException {
        if (data == null) throw new ReportException("No report data");
        Logger.error("ErrorReporter", "Crash report (no report endpoint, kept in the log):\n" + data);
    }
}
