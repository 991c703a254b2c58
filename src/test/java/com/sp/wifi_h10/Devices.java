package com.sp.wifi_h10;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;

import device.DeviceStub;

/** The device stand-in for a test, and waits for the app's worker threads. */
class Devices {

	/** Starts the stand-in on this machine's ports with stubs/device.properties, on a new share. */
	static DeviceStub start(File share) throws IOException {
		new File(share, "SkyShare").mkdirs();
		try (FileReader settings = new FileReader("stubs/device.properties")) {
			return new DeviceStub(share, settings, System.getProperty("device.address"), 80, 61908).start();
		}
	}

	static File put(File share, String path, byte[] data) throws IOException {
		File f = new File(share, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	static void waitFor(Main main) throws InterruptedException {
		for (int i = 0; i < 200 && main.pollingSocketTask != null
				&& main.pollingSocketTask.getStatus() != AsyncTask.Status.FINISHED; i++)
			Thread.sleep(50);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (worker threads run meanwhile). */
	static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
