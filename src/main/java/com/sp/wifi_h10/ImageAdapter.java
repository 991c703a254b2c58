/*
 * Adapter over a fixed number of gallery positions. The bitmap for each position is looked up in
 * GalleryShow's static imagesCache whenever a view is bound, so a photo stored there later appears
 * the next time that position is drawn.
 */
package com.sp.wifi_h10;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * The gallery's photos: item i shows GalleryShow.imagesCache's entry "i", or the placeholder
 * "background_non_load" while that photo is not loaded.
 */
public class ImageAdapter extends BaseAdapter {
	private Context mContext;
	private int count;

	public ImageAdapter(Context c, int count) {
		mContext = c;
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses convertView when one is offered. The key is the position as a string, e.g. "3" for
	 * item 3. A missing bitmap falls back to the placeholder entry, and if that is absent too, the
	 * view is left empty.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
		} else {
			imageView = (ImageView) convertView;
		}
		Bitmap bm = GalleryShow.imagesCache.get("" + position);
		if (bm == null)
			bm = GalleryShow.imagesCache.get("background_non_load");
		imageView.setImageBitmap(bm);
		return imageView;
	}
}
