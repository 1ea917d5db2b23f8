/*
 * The title and description come from the item held since construction, while album, artist, year
 * and the Shoutcast text come from info.
 */
package com.jalrovan.maha;

/**
 * Shows what LiveStreamTask, AssetInfoTask or RemoteInfoTask found about an item in Podcast13666's track info dialog (2), closing the
 * "getting track info" dialog (3).
 */
final class Podcast13666TrackInfoCallback implements TrackInfoListener {
	final Podcast13666 activity;
	final AudioItem item;
	
	Podcast13666TrackInfoCallback(Podcast13666 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void trackInfoReady(final AudioItem unknown, final TrackInfo info) {
		// Dialog 3 is removed, not merely dismissed, and infoTask is cleared before any field is
		// filled.
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoAlbum = info.getAlbum();
		activity.trackInfoArtist = info.getArtist();
		activity.trackInfoYear = info.getYear();
		activity.trackInfoShoutcast = info.getShoutcastMetadata();
		activity.trackInfoDescription = item.getDescription();
		// Offset 0 starts the new text at the top. trackInfoItem is cleared because the request it
		// named has now been answered.
		activity.trackInfoScrollY = 0;
		activity.trackInfoItem = null;
		// Set before showing, so the dialog's listeners can clear it.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
