/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * Shoutcast text. Unlike the metadata callback, it resets track-info state before filling the
 * fields, not after.
 */
package com.jalrovan.maha;

final class Radio115197TrackInfoTask implements Runnable {
	final Radio115197 radio;
	final AudioItem item;
	
	Radio115197TrackInfoTask(Radio115197 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
        Radio115197.clearTrackInfoTask(radio);
        Radio115197.resetTrackInfoState(radio);
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        Radio115197.fillTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
