package com.bridavel;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs packaged files (zip archives in raw resources) into the app's files directory.
 */
public class FileInstaller {

	public final Context context;

	public FileInstaller(Context context) {
		this.context = context;
	}

	/**
	 * Unpacks the zip archive in the raw resource into filesDir/dir, replacing existing files.
	 *
	 * @return the directory
	 */
	public File installZip(String dir, int rawRes) throws IOException {
		File target = new File(context.getFilesDir(), dir);
		try (ZipInputStream zip = new ZipInputStream(context.getResources().openRawResource(rawRes))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(target, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				File parent = file.getParentFile();
				if (parent != null && !parent.isDirectory() && !parent.mkdirs())
					throw new IOException("Could not create " + parent);
				copy(zip, file);
			}
		}
		return target;
	}

	public static void copy(InputStream in, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
	}
}
