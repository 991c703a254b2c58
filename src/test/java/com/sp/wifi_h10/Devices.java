package com.sp.wifi_h10;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

/** Waits for the app's worker threads, then runs what they posted to the main thread. */
class Devices {

	static void waitFor(Main main) throws InterruptedException {
		for (int i = 0; i < 200 && main.pollingSocketTask != null
				&& main.pollingSocketTask.getStatus() != AsyncTask.Status.FINISHED; i++)
			Thread.sleep(50);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
