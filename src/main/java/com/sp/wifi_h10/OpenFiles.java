/*
 * Static helpers that build ACTION_VIEW intents for a local file. They differ only in the MIME
 * type, which lets the system pick a matching viewer.
 */
package com.sp.wifi_h10;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Intents that open a downloaded document in a viewer by its type.
 */
public class OpenFiles {

	/**
	 * Uri.fromFile gives a file: URI, so the viewer reads the file straight from that path.
	 */
	private static Intent getFileIntent(File file, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type);
		return intent;
	}

	public static Intent getPdfFileIntent(File file) {
		return getFileIntent(file, "application/pdf");
	}

	public static Intent getExcelFileIntent(File file) {
		return getFileIntent(file, "application/vnd.ms-excel");
	}

	public static Intent getPPTFileIntent(File file) {
		return getFileIntent(file, "application/vnd.ms-powerpoint");
	}

	public static Intent getWordFileIntent(File file) {
		return getFileIntent(file, "application/msword");
	}
}
