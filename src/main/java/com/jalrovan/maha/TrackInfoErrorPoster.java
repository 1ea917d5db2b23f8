/*
 * Leaves the same state as a fetch that found nothing. The task and the pending item are cleared,
 * artist, album, year and status are blanked to empty strings, and the scroll is reset to the top.
 * The flag is raised before the dialog is shown, for the OK and cancel listeners to clear.
 */
package com.jalrovan.maha;

/**
 * Shows the track info dialog with only the item's title and description, when its file could
 * not be opened.
 */
final class TrackInfoErrorPoster implements Runnable
{
	final Radio115194 activity;
	final AudioItem item;

	TrackInfoErrorPoster(final Radio115194 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run()
	{
		activity.removeDialog(Radio115194.DIALOG_GET_INFO);
		activity.currentTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Radio115194.DIALOG_TRACK_INFO);
	}
}
