/*
 * A View that paints one frame of the transition per draw. setBitmap supplies both pages, initial
 * sets the drawing size, and each showBitmap call picks the frame the next onDraw paints. Touches
 * are only recorded, and a caller polls isTouch between frames.
 */
package com.sp.wifi_h10;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * The slideshow's page transition: the current page turns away from right to left and reveals
 * the next one, in showSize() frames.
 */
public class PageChange extends View {
	private static final int FRAMES = 20;
	private int width, height, frame;
	private Bitmap current, next;
	private boolean touched = false;
	private Paint paint = new Paint();

	public PageChange(Context context) {
		super(context);
	}

	/**
	 * Must be called before drawing; at the default size of 0 by 0, nothing visible is painted.
	 */
	public void initial(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setBitmap(Bitmap current, Bitmap next) {
		this.current = current;
		this.next = next;
	}

	public int showSize() {
		return FRAMES;
	}

	/**
	 * Prepares frame 1 to showSize(): the width of the current page still shown shrinks with each
	 * frame, to nothing at the last.
	 */
	public void showBitmap(int frame) {
		// Frames outside 0 to FRAMES are clamped, so frame 25 acts as 20 and -1 acts as 0.
		this.frame = Math.max(0, Math.min(frame, FRAMES));
	}

	/** Width of the current page still shown in the prepared frame. */
	int pageWidth() {
		// Multiplying before dividing keeps integer precision: at width 480, frame 5 gives
		// 480*15/20 = 360, and frame 20 gives 0.
		return width * (FRAMES - frame) / FRAMES;
	}

	/**
	 * Passing true reads and resets the flag in one call, so each touch is reported once.
	 */
	public boolean isTouch(boolean clear) {
		boolean t = touched;
		if (clear)
			touched = false;
		return t;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touched = true;
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect all = new Rect(0, 0, width, height);
		// The next page fills the whole area underneath. The shrinking current page is drawn over
		// its left part, with a dark line at its edge.
		if (next != null)
			canvas.drawBitmap(next, null, all, paint);
		int shown = pageWidth();
		if (current != null && shown > 0) {
			// The turning page keeps its left part, squeezed into what is left of the width.
			canvas.drawBitmap(current, null, new Rect(0, 0, shown, height), paint);
			paint.setColor(Color.DKGRAY);
			canvas.drawLine(shown, 0, shown, height, paint);
		}
	}
}
