/*
 * Does the same cleanup as a successful load: dialog 3 goes, currentTask and pendingTrackInfoItem
 * are cleared, and every field is set, blanks included, so dialog 2 shows nothing from an earlier
 * item.
 */
package com.jalrovan.maha;

/**
 * Shows the track info dialog with only the item's title and description, when its file could
 * not be opened.
 */
final class ItemLoadErrorAction implements Runnable {
	final Radio115196 radio;
	final AudioItem item;

	ItemLoadErrorAction(Radio115196 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	public void run() {
		this.radio.removeDialog(3);
		this.radio.currentTask = null;
		this.radio.pendingTrackInfoItem = null;
		this.radio.trackInfoTitle = this.item.getTitle();
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.getDescription();
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
