/*
 * Binds each row of a RecyclerView to the track at the same index of the playlist it holds; a null
 * playlist shows no rows. The current track's row is activated, and its now-playing view shows
 * only while the playlist's player state is Playing. Taps and context-menu requests are passed,
 * with the row's position, to the two listeners given at construction.
 */
package com.nordeto.jayztopofsong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The rows of a screen's track list: title and description, the current track marked and a sign
// on it while it plays. A tap plays the track, a long press opens its menu.
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
	public interface OnTrackSelectedListener {
		void onTrackSelected(int position);
	}

	public interface OnTrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	static class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final View nowPlaying;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			nowPlaying = row.findViewById(R.id.now_playing);
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackSelectedListener selectedListener;
	private final OnTrackMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener, OnTrackMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.selectedListener = selectedListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Every row is redrawn, because the new playlist can differ in size and in current track.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(rowLayout, parent, false));
	}

	/**
	 * Listeners are set again on each bind, because a holder is reused for other positions and
	 * must report the position bound here.
	 */
	@Override
	public void onBindViewHolder(TrackHolder holder, final int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		boolean current = playlist.isCurrent(position);
		holder.itemView.setActivated(current);
		// INVISIBLE rather than GONE keeps the view's space, so the row layout does not shift when
		// playback starts or stops.
		holder.nowPlaying.setVisibility(current && playlist.playerState == AudioService.PlaybackState.Playing
				? View.VISIBLE : View.INVISIBLE);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectedListener.onTrackSelected(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				menuListener.onCreateTrackMenu(menu, position);
			}
		});
	}
}
