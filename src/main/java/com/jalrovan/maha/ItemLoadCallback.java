/*
 * Takes LiveStreamTask's result, clears currentTask and dialog 3, fills the screen's track info
 * fields, sets showingTrackInfo and shows dialog 2.
 */
package com.jalrovan.maha;

/**
 * Fills the track info of a live stream from its status, then swaps the "getting track info"
 * dialog for the track info dialog.
 */
final class ItemLoadCallback implements StreamStatusListener {
	final Radio115196 radio;
	final AudioItem item;

	ItemLoadCallback(Radio115196 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	public void onStreamStatus(StreamStatus status) {
		this.radio.removeDialog(3);
		this.radio.currentTask = null;
		// Without a status only the item's title is shown.
		if ((status == null) || (status == StreamStatus.empty())) {
			this.radio.trackInfoTitle = this.item.getTitle();
			this.radio.trackInfoShoutcast = "";
		} else {
			// line.separator is "\n" on Android, so the title reads "Station\n\nSong".
			String separator = System.getProperty("line.separator");
			// The song playing goes below the station's title, after a blank line.
			if (status.getTitle().length() > 0)
				this.radio.trackInfoTitle = this.item.getTitle() + separator + separator + status.getTitle();
			else
				this.radio.trackInfoTitle = this.item.getTitle();
			StringBuilder buffer = new StringBuilder();
			// An online flag of 0 picks the offline label, and any other value counts as online.
			buffer.append(this.radio.getString((status.getOnlineFlag() == 0)
					? R.string.metadata_status_offline : R.string.metadata_status_online)).append(separator);
			// The listener lines come in a fixed order, each ending in the separator except the
			// bitrate line, so the text has no trailing newline.
			buffer.append(this.radio.getString(R.string.metadata_current_listeners,
					status.getCurrentListeners(), status.getUniqueListeners())).append(separator);
			buffer.append(this.radio.getString(R.string.metadata_peak_listeners, status.getPeakListeners())).append(separator);
			buffer.append(this.radio.getString(R.string.metadata_max_listeners, status.getMaxListeners())).append(separator);
			buffer.append(this.radio.getString(R.string.metadata_bitrate, status.getBitrate()));
			this.radio.trackInfoShoutcast = buffer.toString();
		}
		// The status carries no artist, album or year, so they are blanked and nothing from an
		// earlier file item lingers.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoDescription = this.item.getDescription();
		// Scroll goes back to the top for the new text.
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.pendingTrackInfoItem = null;
		this.radio.showDialog(2);
	}
}
