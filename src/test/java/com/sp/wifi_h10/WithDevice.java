/*
 * Each test starts a device on its own temporary share folder and opens Main before running.
 * Afterwards Devices.close runs first and then the device stops, so a test that stops and restarts
 * the device must leave this field pointing at a running one.
 */
package com.sp.wifi_h10;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import device.DeviceStub;

/** A test against the device stand-in, serving a new share, with Main started and polling it. */
abstract class WithDevice {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	DeviceStub device;
	Main main;
	File share;

	@Before
	public void startDevice() throws Exception {
		share = tmp.newFolder("share");
		device = Devices.start(share);
		main = Devices.main();
	}

	@After
	public void stopDevice() throws Exception {
		Devices.close();
		device.stop();
	}
}
