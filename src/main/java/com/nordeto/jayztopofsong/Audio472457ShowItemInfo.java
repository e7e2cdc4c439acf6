/*
 * Runnable that removes dialog 3, clears the activity's track info task and pending item, fills
 * the track info fields from the AudioItem alone, with artist, album, year and Shoutcast left
 * empty, then shows dialog 2.
 */
package com.nordeto.jayztopofsong;

final class Audio472457ShowItemInfo implements Runnable {

	final Audio472457 activity;
	final AudioItem item;

	Audio472457ShowItemInfo(Audio472457 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio472457.clearTrackInfoTask(activity);
		Audio472457.clearPendingItem(activity);
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		Audio472457.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
