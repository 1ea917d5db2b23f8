/*
 * The item argument, which the tasks pass as null, is ignored; the item this callback was built
 * with supplies the title and description. Album, artist, year and status lines come from the
 * TrackInfo. Clearing activeTask drops the finished task.
 */
package com.jalrovan.maha;

/**
 * Shows what LiveStreamTask, AssetInfoTask or RemoteInfoTask found about an item in Podcast13663's track info dialog (2), closing the
 * "getting track info" dialog (3).
 */
final class TrackFetchCallback implements TrackInfoListener {
	final Podcast13663 activity;
	final AudioItem item;
	
	TrackFetchCallback(Podcast13663 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void trackInfoReady(final AudioItem unknown, final TrackInfo info) {
		// The dialog is removed rather than dismissed, so it is built afresh when next shown.
		activity.removeDialog(3);
		activity.activeTask = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoAlbum = info.getAlbum();
		activity.trackInfoArtist = info.getArtist();
		activity.trackInfoYear = info.getYear();
		activity.trackInfoShoutcast = info.getShoutcastMetadata();
		activity.trackInfoDescription = item.getDescription();
		// The info dialog always opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.trackInfoItem = null;
		// Set before showing, so the dialog's listeners can clear it.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
