package com.free.mt2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import feedserver.FeedServer;

/**
 * Test helpers: the feed server of stubs/server on url_domain's port, started once in-process, and
 * a wait that runs the main looper, with short sleeps for the app's background threads, until a
 * condition holds (at most five seconds).
 */
public class Host {

	private static FeedServer feed;

	public static void feed() throws IOException {
		if (feed == null) {
			feed = FeedServer.start(8080, Paths.get("stubs/server/data"));
		}
	}

	public static boolean settle(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
}
