/*
 * Fills the activity's track-info fields from a fetched TrackInfo, then opens dialog 2. Title and
 * description always come from the item.
 */
package com.nordeto.jayztopofsong;

final class Audio472461TrackInfoListener implements 
		TrackInfoListener {
	final Audio472461 activity;
	final AudioItem item;

	Audio472461TrackInfoListener(
			Audio472461 activity, 
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(
			TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio472461.clearTrackInfoTask(activity);
		activity.trackInfoTitle = 
				item.title;
		// When no TrackInfo arrives, artist, album and year become empty strings, so the dialog
		// still opens showing the item's title and description.
		if (trackInfo != null) {
			activity.trackInfoArtist = 
					trackInfo.artist;
			activity.trackInfoAlbum = 
					trackInfo.album;
			activity.trackInfoYear = 
					trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = 
				item.description;
		Audio472461.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = 
				true;
		// The pending item is cleared only after the fields are set, just before the dialog is
		// shown.
		Audio472461.clearPendingItem(activity);
		activity.showDialog(2);
	}
}
