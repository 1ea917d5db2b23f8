/*
 * Ends a track-info fetch for Radio115194. The item supplies the title and description, the tags
 * supply the rest, and the dialogs are swapped.
 */
package com.jalrovan.maha;

/**
 * Fills the track info of a file from its tags, then swaps the "getting track info" dialog for
 * the track info dialog.
 */
final class Radio115194TrackInfoCallback implements TrackInfoListener
{
	final Radio115194 activity;
	final AudioItem item;

	Radio115194TrackInfoCallback(final Radio115194 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackMetadata metadata)
	{
		activity.removeDialog(Radio115194.DIALOG_GET_INFO);
		// Drops the finished task, so the activity no longer holds it.
		activity.currentTask = null;
		activity.trackInfoTitle = item.getTitle();
		// Without tags the fields are blanked, so nothing of an earlier item remains.
		activity.trackInfoArtist = (metadata != null) ? metadata.getArtist() : "";
		activity.trackInfoAlbum = (metadata != null) ? metadata.getAlbum() : "";
		activity.trackInfoYear = (metadata != null) ? metadata.getYear() : "";
		// A file's tags never carry stream status lines, so this field is always blanked here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;

		// The flag goes up before showDialog, and the dialog's OK and cancel listeners take it
		// down again.
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		activity.showDialog(Radio115194.DIALOG_TRACK_INFO);
	}
}
