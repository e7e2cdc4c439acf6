/*
 * Shows the item information dialog using only the item's own title and description. It removes
 * dialog 3, clears the track-info task and pending item, blanks the artist, album, year and
 * Shoutcast fields, resets scrolling, sets `showingTrackInfo`, and opens dialog 2.
 */
package com.nordeto.jayztopofsong;

final class Audio472461ShowItemInfo implements Runnable {
	final Audio472461 activity;
	final AudioItem item;

	Audio472461ShowItemInfo(
			Audio472461 activity, 
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio472461.clearTrackInfoTask(activity);
		Audio472461.clearPendingItem(activity);
		activity.trackInfoTitle = 
				item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = 
				item.description;
		Audio472461.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = 
				true;
		activity.showDialog(2);
	}
}
