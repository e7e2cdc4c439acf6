/*
 * Runnable that shows dialog 2 with track info taken from the item alone. It closes dialog 3 and
 * clears the activity's track info task and pending item. It sets title and description from the
 * item and empties artist, album, year and shoutcast.
 */
package com.nordeto.jayztopofsong;

final class Audio472452ShowItemInfo
  implements Runnable
{
  final Audio472452 activity;
  final AudioItem item;

  Audio472452ShowItemInfo(Audio472452 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio472452.clearTrackInfoTask(this.activity);
    Audio472452.clearPendingItem(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio472452.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
