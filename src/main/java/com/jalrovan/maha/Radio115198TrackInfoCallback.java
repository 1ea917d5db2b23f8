/*
 * Turns fetched metadata into the screen's track-info fields and shows dialog 2, after removing
 * dialog 3 and clearing the task reference. Null metadata blanks artist, album and year. Title and
 * description come from the item, and the Shoutcast text is left empty.
 */
package com.jalrovan.maha;

final class Radio115198TrackInfoCallback implements TrackInfoListener {
	final Radio115198 radio;
    final AudioItem item;
	
	Radio115198TrackInfoCallback(Radio115198 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackMetadata metadata) {
		radio.removeDialog(3);
		Radio115198.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.getTitle();
		if (metadata != null) {
			radio.trackInfoArtist = metadata.getArtist();
			radio.trackInfoAlbum = metadata.getAlbum();
			radio.trackInfoYear = metadata.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		Radio115198.fillTrackInfoFields(radio);
		radio.showingTrackInfo = true;
		Radio115198.resetTrackInfoState(radio);
		radio.showDialog(2);
    }
}
