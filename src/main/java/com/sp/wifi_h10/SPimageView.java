/*
 * An ImageView set in its constructor to scale with FIT_CENTER and fill its parent both ways, so
 * no part of the photo is cropped.
 */
package com.sp.wifi_h10;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One slide of the slideshow: the whole photo, centred and scaled to fit.
 */
public class SPimageView extends ImageView {

	public SPimageView(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.FIT_CENTER);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
