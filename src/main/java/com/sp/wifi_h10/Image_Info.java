/*
 * Holds one bitmap given at construction and returns it through getBitmap.
 */
package com.sp.wifi_h10;

import android.graphics.Bitmap;

public class Image_Info {
    Bitmap mBitmap;

    Image_Info(Bitmap bm){
    	mBitmap = bm;
    }

    public Bitmap getBitmap(){
    	return mBitmap;
    }
}
