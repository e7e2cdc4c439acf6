package com.nordeto.jayztopofsong;

final class Audio472457Closure18 implements Runnable {

	final Audio472457 activity;
	final AudioItem item;

	Audio472457Closure18(Audio472457 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio472457.access$5300(activity);
		Audio472457.access$5500(activity);
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		Audio472457.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
