package com.bridavel;

import android.content.Context;

import java.io.IOException;

/**
 * Installs the packaged terminfo database (a zip raw resource) into filesDir/dir, for TERMINFO.
 */
public class TerminfoInstaller {

	public static void install(Context context, String dir, int rawRes) throws IOException {
		new FileInstaller(context).installZip(dir, rawRes);
		Logger.debug("TerminfoInstaller", "Installed terminfo into " + context.getFilesDir() + "/" + dir);
	}
}
