/*
 * Runnable that closes dialog 3, drops the pending track-info task and item, and opens dialog 2
 * showing only the item's title and description.
 */
package com.nordeto.jayztopofsong;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio472455ShowItemInfo implements Runnable
{
	final Audio472455 outer;
	final AudioItem item;
	
	Audio472455ShowItemInfo(Audio472455 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);

		Audio472455.clearTrackInfoTask(outer);

		Audio472455.clearPendingItem(outer);
	
		outer.trackInfoTitle = item.title;
		// The other track-info fields are blanked, so values from an earlier track do not show.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
			Audio472455.resetTrackInfoScroll(outer);
	
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
