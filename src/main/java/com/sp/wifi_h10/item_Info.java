/*
 * Describes one entry of a listing: link, name, type, date and size, plus slots for an icon, its
 * load state and a media duration text.
 */
package com.sp.wifi_h10;

import android.graphics.Bitmap;

import java.text.DecimalFormat;

public class item_Info {
	private String href;
	private String name;
	private String type;
	private String date;
	private String size;
	private String subitem;
	private long filesize;
	private Bitmap icon = null;
	private int iconState = 0;
	private String mediaTime = null;

	/**
	 * Keeps h without its first 8 characters and its last character, so h must be at least 9
	 * characters long. For any type but "DIR", s must parse as a long; size is then rewritten as a
	 * 1024-based label and copied into subitem. For "DIR", size stays raw, subitem is empty and
	 * filesize stays 0.
	 */
	public item_Info(String h, String n, String t, String d, String s) {
		this.href = h.substring(8, h.length() - 1);
		this.name = n;
		this.type = t;
		this.date = d;
		this.size = s;
		if (!type.equals("DIR")) {
			this.filesize = Long.parseLong(s);
			// For example, 500 gives "500 B", 1536 gives 1536/1024 = 1.5, shown as "1.5 KB", and
			// 3221225472 gives "3 GB", because the pattern drops trailing zero decimals.
			if ((filesize / 1024) > 0) {
				if ((filesize / (1024 * 1024)) > 0) {
					if (filesize / (1024 * 1024 * 1024) > 0) {
						size = new DecimalFormat("###,###,###.##")
								.format(filesize
										/ (double) (1024 * 1024 * 1024))
								+ " GB";
					} else {
						size = new DecimalFormat("###,###,###.##")
								.format(filesize / (double) (1024 * 1024))
								+ " MB";
					}
				} else size = new DecimalFormat("###,###,###.##")
				.format(filesize / (double) (1024))
				+ " KB";
			} else size = String.valueOf(filesize)+ " B";
			this.subitem = size;
		}else
		this.subitem = "";
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public String getSubitem() {
		return subitem;
	}

	public void setSubitem(String subitem) {
		this.subitem = subitem;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap bp) {
		this.icon = bp;
	}

	public int getIconState() {
		return iconState;
	}

	public void setIconState(int is) {
		this.iconState = is;
	}

	public String getMediaTime() {
		return mediaTime;
	}

	public void setMediaTime(String mt) {
		this.mediaTime = mt;
	}

}
