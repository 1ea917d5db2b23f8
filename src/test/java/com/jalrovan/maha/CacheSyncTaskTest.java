/*
 * Runs CacheSyncTask for a launched Podcast13663 screen and its bound services, first on Wi-Fi and
 * then with no network. One downloaded item keeps its file while a leftover PLAYING mark sits on
 * it; the other item's file is deleted. The Wi-Fi pass keeps the first item, drops the missing
 * one, sets the stale mark to STOPPED and marks row 0 PLAYING. The second pass, with no active
 * network, unmarks even the file still on disk.
 */
package com.jalrovan.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The pass a list screen starts once its cache file is loaded, as Podcast13663 starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheSyncTaskTest {
	@Test
	public void keepsFilesOnDiskOnWifiClearsTheRestAndFollowsThePlayer() throws Exception {
		AppHost host = new AppHost();
		Podcast13663 screen = (Podcast13663) host.launch("Podcast13663").get();
		AudioService player = host.service(AudioService.class);
		AudioCacheService cache = host.service(AudioCacheService.class);
		String kept = screen.playlist.getItem(2).getUri();
		String gone = screen.playlist.getItem(3).getUri();
		cache.download(kept, false, false);
		cache.download(gone, false, false);
		host.settle();
		assertTrue(new File(cache.getPath(gone)).delete());
		// Left over from a player that is on row 0 now.
		cache.setStatus(kept, CacheStatus.PLAYING);
		ConnectivityManager manager = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network is made active so the first pass keeps files it finds on disk.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		new CacheSyncTask(screen, screen.playlist, player, cache).execute();
		host.settle();

		assertTrue(cache.isCached(kept));
		assertFalse(cache.isCached(gone));
		assertEquals(CacheStatus.STOPPED, cache.getStatus(kept));
		assertEquals(CacheStatus.PLAYING, cache.getStatus(screen.playlist.getItem(0).getUri()));

		// Without Wi-Fi even a file on disk loses its mark.
		shadowOf(manager).setActiveNetworkInfo(null);
		new CacheSyncTask(screen, screen.playlist, player, cache).execute();
		host.settle();
		assertFalse(cache.isCached(kept));
	}
}
