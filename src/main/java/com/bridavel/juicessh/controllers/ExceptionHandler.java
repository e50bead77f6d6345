/*
 * Installs itself as the process-wide uncaught exception handler at construction, then registers
 * the SpongyCastle provider at top priority and applies SecureRandomPatcher. On a crash it logs
 * the trace and schedules MainActivity to start one second later, with the crash details as intent
 * extras, then exits. reportCrash takes those same fields, stores them in the static
 * lastException, shows a dialog and sends a report. If the next crash hits the same top frame, the
 * app is not restarted; clearLastException resets that guard.
 */
package com.bridavel.juicessh.controllers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.bridavel.Logger;
import com.bridavel.ReportException;
import com.bridavel.ReportData;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.activities.MainActivity;
import com.bridavel.SecureRandomPatcher;
import com.bridavel.ErrorReporter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class ExceptionHandler extends Application implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultHandler;
	private static Throwable lastException = null;

	public ExceptionHandler() {
		super();

		// Read before replacing it, so the previous handler is kept rather than this instance.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Logger.info("ExceptionHandler", "Registering default exception handler");
		Thread.setDefaultUncaughtExceptionHandler(this);

		Logger.info("ExceptionHandler", "Setting up SpongyCastle security provider");
		// Position 1 puts this provider ahead of all installed ones for algorithm lookups.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);

		Logger.info("ExceptionHandler", "Applying fix for SecureRandom()");
		// A patch failure is logged but does not stop application startup.
		try {
			SecureRandomPatcher.apply();
		} catch (SecurityException e) {
			Logger.error("ExceptionHandler", "Could not patch SecureRandom(): " + e.getMessage());
			e.printStackTrace();
		}

	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		String stacktrace = result.toString();

		Logger.error("ExceptionHandler", "Error: " + ex.getMessage());
		Logger.error("ExceptionHandler", stacktrace);

		// A first crash finds lastException null and restarts. Once reportCrash has recorded a
		// location, a second crash at the same file, method and line skips the restart and falls
		// through to the default handler.
		if(lastException != null && isSameLocation(lastException, ex)) {
			Logger.error("ExceptionHandler", "We've got ourself into an exception loop - refusing to restart application");
		} else {
			Intent intent = new Intent (getApplicationContext(), MainActivity.class);
			intent.putExtra("stacktrace", stacktrace);
			intent.putExtra("message", ex.getMessage());
			// Only the top stack frame is used to describe where the crash happened.
			intent.putExtra("file", ex.getStackTrace()[0].getFileName());
			intent.putExtra("line", ex.getStackTrace()[0].getLineNumber());
			intent.putExtra("method", ex.getStackTrace()[0].getMethodName());
			intent.putExtra("class", ex.getStackTrace()[0].getClassName());
			intent.putExtra("version", ErrorReporter.getVersionCode(getApplicationContext()));
			intent.putExtra("android", Build.VERSION.SDK_INT);
			intent.putExtra("device", Build.MODEL);
			// The timestamp in the action and request code makes each PendingIntent distinct from
			// earlier ones.
			intent.setAction("juicessh://exception/" + (int) System.currentTimeMillis());

			// pass the actual exception as well
			intent.putExtra("exception", ex);

			// Restart the app one second from now so the crash can be reported
			PendingIntent pendingIntent = PendingIntent.getActivity (getApplicationContext(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// RTC uses wall-clock time and does not wake a sleeping device.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
			System.exit(2);
		}

		// Passes the crash to the saved handler in the crash-loop case.
		defaultHandler.uncaughtException(thread, ex);
	}

	/**
	 * Compares the top frame by file, method and line only, not by class name; TextUtils.equals
	 * tolerates a null file name.
	 */
	private static boolean isSameLocation(Throwable e1, Throwable e2) {
		return e1.getStackTrace()[0] != null && e2.getStackTrace()[0] != null
				&& TextUtils.equals(e1.getStackTrace()[0].getFileName(), e2.getStackTrace()[0].getFileName())
				&& e1.getStackTrace()[0].getMethodName().equals(e2.getStackTrace()[0].getMethodName())
				&& e1.getStackTrace()[0].getLineNumber() == e2.getStackTrace()[0].getLineNumber();
	}

	/**
	 * The exception argument is a class name. It becomes the declaring class of a one-frame
	 * synthetic stack, so isSameLocation can match a later crash against it.
	 */
	public static void reportCrash(String message, String exception, String stacktrace, String file, String method, int line, String device, int version, int android, Context context) {
		StackTraceElement[] stackTraceElements = new StackTraceElement[1];
		stackTraceElements[0] = new StackTraceElement(exception, method, file, line);

		lastException = new Exception();
		lastException.setStackTrace(stackTraceElements);

		try {
			// The dialog is shown before the report data is built and sent.
			showErrorDialog(context);
			ReportData reportData = new ReportData();
			reportData.put("message", message);
			reportData.put("stacktrace", stacktrace);
			reportData.put("file", file);
			reportData.putInt("line", line);
			reportData.put("method", method);
			reportData.put("device", device);
			reportData.putInt("version", version);
			reportData.put("class", exception);
			reportData.putInt("android", android);

			ErrorReporter.sendReport(context, reportData);

		} catch (ReportException re) {
			re.printStackTrace();
		}
	}

	public static void showErrorDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.crash_dialog_title);
		builder.setMessage(R.string.crash_dialog_description);
		builder.setPositiveButton(context.getString(R.string.doneButton), null);

		// Only show the dialog while the activity is still running
		if (!((Activity) context).isFinishing()) {
			builder.show();
		}
	}

	/**
	 * After this, a crash at the recorded location restarts the app again.
	 */
	public static void clearLastException() {
		lastException = null;
	}
}
