package com.nordeto.jayztopofsong;

final class Audio472461Closure17 implements 
		TrackInfoListener {
	final Audio472461 activity;
	final AudioItem item;

	Audio472461Closure17(
			Audio472461 activity, 
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(
			TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio472461.access$5300(activity);
		activity.trackInfoTitle = 
				item.title;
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
		Audio472461.access$5100(activity);
		activity.showingTrackInfo = 
				true;
		Audio472461.access$5500(activity);
		activity.showDialog(2);
	}
}
