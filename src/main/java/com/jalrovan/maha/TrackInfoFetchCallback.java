/*
 * The item argument, which the tasks pass as null, is ignored; the item this callback was built
 * with supplies the title and description. Album, artist, year and status lines come from the
 * TrackInfo. Clearing trackLoadTask drops the finished task.
 */
package com.jalrovan.maha;

/**
 * Shows what LiveStreamTask, AssetInfoTask or RemoteInfoTask found about an item in Podcast13667's track info dialog (2), closing the
 * "getting track info" dialog (3).
 */
final class TrackInfoFetchCallback implements TrackInfoListener {
	final Podcast13667 podcast;
	final AudioItem item;
	
	TrackInfoFetchCallback(Podcast13667 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void trackInfoReady(final AudioItem unknown, final TrackInfo info) {
		// Removing the dialog, rather than dismissing it, makes the activity build it afresh when
		// next shown.
		podcast.removeDialog(Podcast13667.DIALOG_GETTING_TRACK_INFO);
		podcast.trackLoadTask = null;
		podcast.trackInfoTitle = item.getTitle();
		podcast.trackInfoAlbum = info.getAlbum();
		podcast.trackInfoArtist = info.getArtist();
		podcast.trackInfoYear = info.getYear();
		podcast.trackInfoShoutcast = info.getShoutcastMetadata();
		podcast.trackInfoDescription = item.getDescription();
		// The info dialog always opens scrolled to the top.
		podcast.trackInfoScrollY = 0;
		podcast.trackInfoItem = null;
		// Set before showing, so the dialog's listeners can clear it.
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast13667.DIALOG_TRACK_INFO);
	}
}
