/*
 * Fills the screen's track-info fields from a stream status reply and shows dialog 2, after
 * removing dialog 3 and clearing the task reference. A null or empty status gives just the item
 * title and no status text. Otherwise a non-empty stream title follows the item title after two
 * line separators, and listener and bitrate details become the Shoutcast text. Artist, album and
 * year are always blank.
 */
package com.jalrovan.maha;

final class Radio115198StreamStatusCallback implements StreamStatusListener {
	final Radio115198 radio;
    final AudioItem item;
	
	Radio115198StreamStatusCallback(Radio115198 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamStatus(final StreamStatus status) {
		radio.removeDialog(3);
		Radio115198.clearTrackInfoTask(radio);
		if ((status == null) || (status == StreamStatus.empty())) {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		else {
			final String separator = System.getProperty("line.separator");
			if (status.getTitle().length() > 0) {
				radio.trackInfoTitle =
						item.getTitle() + separator + separator + status.getTitle();
			}
			else {
				radio.trackInfoTitle = item.getTitle();
			}
			StringBuilder builder = new StringBuilder();
			// An online flag of 0 reads as offline and any other value as online; the five lines
			// are joined with the platform line separator, with none after the bitrate.
			builder.append((status.getOnlineFlag() == 0) ? radio.getString(R.string.metadata_status_offline) : radio.getString(R.string.metadata_status_online)).append(separator).
					append(radio.getString(R.string.metadata_current_listeners, status.getCurrentListeners(), status.getUniqueListeners())).append(separator).
					append(radio.getString(R.string.metadata_peak_listeners, status.getPeakListeners())).append(separator).
					append(radio.getString(R.string.metadata_max_listeners, status.getMaxListeners())).append(separator).
					append(radio.getString(R.string.metadata_bitrate, status.getBitrate()));
			final String infoShoutcast = builder.toString();
			radio.trackInfoShoutcast = infoShoutcast;
		}
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
		
		Radio115198.fillTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        Radio115198.resetTrackInfoState(radio);
        radio.showDialog(2);
    }
}
