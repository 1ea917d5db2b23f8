/*
 * Runs when the status fetch finishes. The progress dialog is removed and currentTask cleared, the
 * title and Shoutcast text are built from the status, the fields a stream status lacks are
 * blanked, and then the track info dialog is shown.
 */
package com.jalrovan.maha;

/**
 * Fills the track info of a live stream from its status, then swaps the "getting track info"
 * dialog for the track info dialog.
 */
final class Radio115194StreamStatusCallback implements StreamStatusListener
{
	final Radio115194 activity;
	final AudioItem item;

	Radio115194StreamStatusCallback(final Radio115194 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onStreamStatus(final StreamStatus status)
	{
		activity.removeDialog(Radio115194.DIALOG_GET_INFO);
		activity.currentTask = null;

		// Without a status only the item's title is shown.
		if ((status == null) || (status == StreamStatus.empty()))
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		else
		{
			// The platform line separator joins every line of both the title and the Shoutcast
			// text.
			final String separator = System.getProperty("line.separator");
			// The song playing goes below the station's title, after a blank line.
			if (status.getTitle().length() > 0)
				activity.trackInfoTitle = item.getTitle() + separator + separator + status.getTitle();
			else
				activity.trackInfoTitle = item.getTitle();
			StringBuilder buffer = new StringBuilder();
			// An online flag of 0 reads as offline; any other value, for example 1, reads as
			// online.
			buffer.append(activity.getString((status.getOnlineFlag() == 0) ?
					R.string.metadata_status_offline : R.string.metadata_status_online)).append(separator);
			// Four more lines follow: current with unique listeners, peak, max and bitrate. Only
			// the bitrate line has no trailing separator.
			buffer.append(activity.getString(R.string.metadata_current_listeners,
					status.getCurrentListeners(), status.getUniqueListeners())).append(separator);
			buffer.append(activity.getString(R.string.metadata_peak_listeners, status.getPeakListeners())).append(separator);
			buffer.append(activity.getString(R.string.metadata_max_listeners, status.getMaxListeners())).append(separator);
			buffer.append(activity.getString(R.string.metadata_bitrate, status.getBitrate()));
			activity.trackInfoShoutcast = buffer.toString();
		}
		// Artist, album and year are blanked in both branches, so an earlier item's values are not
		// shown.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;

		// The flag is set before showDialog, because the dialog's listeners are what clear it.
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		activity.showDialog(Radio115194.DIALOG_TRACK_INFO);
	}
}
