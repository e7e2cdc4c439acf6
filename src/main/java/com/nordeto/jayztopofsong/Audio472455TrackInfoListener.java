/*
 * Track-info callback that closes dialog 3, fills the outer activity's track-info fields from the
 * result and the item, and opens dialog 2.
 */
package com.nordeto.jayztopofsong;

/**
 * Shows the track info dialog once the track info has been loaded.
 */
final class Audio472455TrackInfoListener implements TrackInfoListener
{
	final Audio472455 outer;
	final AudioItem item;
	
	Audio472455TrackInfoListener(Audio472455 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);

		Audio472455.clearTrackInfoTask(outer);

		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if(trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio472455.resetTrackInfoScroll(outer);
	
		outer.showingTrackInfo = true;
		Audio472455.clearPendingItem(outer);
		outer.showDialog(2);
	}
}
