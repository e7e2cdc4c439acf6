/*
 * Runnable that shows dialog 2 with track info taken from the item alone. It closes dialog 3 and
 * clears the activity's track info task and pending item. It sets title and description from the
 * item and empties artist, album, year and shoutcast.
 */
package com.nordeto.jayztopofsong;

final class Audio471013ShowItemInfo
  implements Runnable
{
  final Audio471013 activity;
  final AudioItem item;

  Audio471013ShowItemInfo(Audio471013 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio471013.clearTrackInfoTask(this.activity);
    Audio471013.clearPendingItem(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio471013.resetTrackInfoScroll(this.activity);
    this.activity.trackInfoShowing = true;
    this.activity.showDialog(2);
  }
}
