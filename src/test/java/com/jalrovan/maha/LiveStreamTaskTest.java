/*
 * Checks that LiveStreamTask reports a StreamStatus for a live stream, both before and while a
 * client is connected, and gives the empty status when nothing answers. Each fetch clears the
 * shared result slot, runs the task and waits for it. It then drains the main looper so any
 * callback posted there has run before the slot is read.
 */
package com.jalrovan.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * LiveStreamTask against the live stream of stubs/server.py, as a screen starts it for a
 * station's track info.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTaskTest {
	private static final String STREAM = "http://localhost:8765/live/radio115194_jazz";

	/**
	 * A one-element array lets the anonymous listener write its result back. fetch resets the slot
	 * first, so a null return means the callback never ran.
	 */
	private StreamStatus[] status = new StreamStatus[1];

	private StreamStatus fetch(String uri) throws Exception {
		status[0] = null;
		LiveStreamTask task = new LiveStreamTask(new StreamStatusListener() {
			@Override
			public void onStreamStatus(StreamStatus result) {
				status[0] = result;
			}
		});
		task.execute(uri);
		task.get(20, TimeUnit.SECONDS);
		// Waiting on the task alone does not run work queued on the main looper. Idling it here
		// lets a result posted there reach the listener before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return status[0];
	}

	@Test
	public void readsStatusOffAndOnTheAir() throws Exception {
		// Nobody listens: the server is up, its stream is off the air.
		StreamStatus offline = fetch(STREAM);
		assertEquals(0, offline.getOnlineFlag());
		assertEquals(0, offline.getCurrentListeners());
		assertEquals(128, offline.getBitrate());

		// A connection that has read one buffer is counted by the server as a listener, so the
		// next fetch is expected to see the stream on the air.
		HttpURLConnection listener = (HttpURLConnection) new URL(STREAM).openConnection();
		try {
			InputStream in = listener.getInputStream();
			in.read(new byte[4096]);
			StreamStatus online = fetch(STREAM);
			assertEquals(1, online.getOnlineFlag());
			assertTrue(online.getCurrentListeners() >= 1);
			assertTrue(online.getUniqueListeners() >= 1);
			assertTrue(online.getPeakListeners() >= online.getCurrentListeners());
			assertEquals(32, online.getMaxListeners());
			assertEquals(128, online.getBitrate());
			assertEquals("Radio 115194 Jazz", online.getTitle());
		} finally {
			listener.disconnect();
		}
	}

	@Test
	public void noServerGivesEmptyStatus() throws Exception {
		// Port 1 has nothing listening, so the task must hand back the shared empty instance
		// itself, which is checked by identity rather than by value.
		assertSame(StreamStatus.empty(), fetch("http://localhost:1/live/radio115194_jazz"));
	}
}
