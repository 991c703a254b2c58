/*
 * A plain Gallery that exposes the constructor layout inflation calls, so XML can declare it.
 */
package com.sp.wifi_h10;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The gallery strip of GalleryShow's layout.
 */
public class GalleryExt extends Gallery {

	public GalleryExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
