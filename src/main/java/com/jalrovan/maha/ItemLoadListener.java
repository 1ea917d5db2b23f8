/*
 * Title and description always come from the item; only artist, album and year come from the tags,
 * and the shoutcast text is always empty for a file.
 */
package com.jalrovan.maha;

/**
 * Fills the track info of a file from its tags, then swaps the "getting track info" dialog for
 * the track info dialog.
 */
final class ItemLoadListener implements TrackInfoListener {
	final Radio115196 radio;
	final AudioItem item;

	ItemLoadListener(Radio115196 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	public void onTrackInfo(TrackMetadata metadata) {
		this.radio.removeDialog(3);
		this.radio.currentTask = null;
		this.radio.trackInfoTitle = this.item.getTitle();
		// Without tags the fields are blanked, so nothing of an earlier item remains.
		this.radio.trackInfoArtist = (metadata != null) ? metadata.getArtist() : "";
		this.radio.trackInfoAlbum = (metadata != null) ? metadata.getAlbum() : "";
		this.radio.trackInfoYear = (metadata != null) ? metadata.getYear() : "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.getDescription();
		// Reset to 0 so a long description opens at its top.
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.pendingTrackInfoItem = null;
		this.radio.showDialog(2);
	}
}
