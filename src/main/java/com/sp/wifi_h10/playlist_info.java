/*
 * Immutable pair of a file location and a display name, set once in the constructor and only read
 * after that.
 */
package com.sp.wifi_h10;

/**
 * One play list entry: the file's path or URL and the name shown for it.
 */
public class playlist_info {
	private String path;
	private String name;

	public playlist_info(String path, String name) {
		this.path = path;
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}
}
