/*
 * Base class for the app's Robolectric tests. StubServer is started before each test, and
 * BirdService's three URLs are put back after it, so a test that redirects one cannot change the
 * next test. waitUntil alternates real sleeps with main-looper time so background answers can
 * land.
 */
package org.brimevio.worldbirdguide;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** Starts the stand-in services for each test, and puts back the service URLs that a test changed. */
abstract class AppTestBase {
	/**
	 * Captured when the class loads, before any test has changed them.
	 */
	private static final String[] URLS = { BirdService.birdsUrl, BirdService.locationNameUrl, BirdService.resourcesUrl };

	@Before
	public void startServices() throws Exception {
		StubServer.start();
	}

	@After
	public void restoreUrls() {
		BirdService.birdsUrl = URLS[0];
		BirdService.locationNameUrl = URLS[1];
		BirdService.resourcesUrl = URLS[2];
	}

	/** Runs the main looper until the services' answers have been shown, for ten seconds at most. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// 1000 rounds of 10 ms make the ten seconds. The sleep gives worker threads time to
		// answer, and idling runs what they posted to the main thread.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
