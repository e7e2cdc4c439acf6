/*
 * Handles a finished track info lookup for one item: it closes dialog 3, clears the lookup task,
 * fills the activity's track info fields and shows dialog 2.
 */
package com.nordeto.jayztopofsong;

final class Audio471013TrackInfoListener
  implements TrackInfoListener
{
  final Audio471013 activity;
  final AudioItem item;

  Audio471013TrackInfoListener(Audio471013 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audio471013.clearTrackInfoTask(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // Artist, album and year come from the lookup, and a null result leaves them empty; title and
    // description always come from the item.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio471013.resetTrackInfoScroll(this.activity);
    this.activity.trackInfoShowing = true;
    Audio471013.clearPendingItem(this.activity);
    this.activity.showDialog(2);
  }
}
