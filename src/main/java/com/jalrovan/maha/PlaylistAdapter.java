/*
 * The screen supplies a Playlist and a row layout that must contain row_title and row_status;
 * setPlaylist swaps the list and redraws. getView reuses a recycled row when one is given. It
 * fills the title from the item and the status from the playlist's current index and player state.
 */
package com.jalrovan.maha;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a list screen: one per item of its Playlist, with the item's title and, on the row
 * the player is on, whether it plays or is paused.
 */
class PlaylistAdapter extends BaseAdapter {
	final Context context;
	final int rowLayoutId;
	Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId) {
		this.context = context;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// With no playlist there are no rows, so getView is never asked for one.
		return playlist != null ? playlist.size() : 0;
	}

	/**
	 * The AudioItem of the row.
	 */
	@Override
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
		AudioItem item = (AudioItem) getItem(position);
		((TextView) row.findViewById(R.id.row_title)).setText(item != null ? item.getTitle() : "");
		((TextView) row.findViewById(R.id.row_status)).setText(getStatusText(position, item));
		return row;
	}

	/**
	 * The row's state: "Playing" or "Paused" on the row the player is on, else nothing.
	 */
	String getStatusText(int position, AudioItem item) {
		if (playlist.isCurrentIndex(position)) {
			PlayerState state = playlist.getPlayerState();
			// Preparing counts as playing, so the row already shows the playing label while the
			// player prepares.
			if (state == PlayerState.Playing || state == PlayerState.Preparing) {
				return CacheStatus.PLAYING.getLabel(context);
			}
			if (state == PlayerState.Paused) {
				return CacheStatus.PAUSED.getLabel(context);
			}
		}
		return "";
	}
}
