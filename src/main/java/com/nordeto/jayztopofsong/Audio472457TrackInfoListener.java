/*
 * TrackInfoListener that removes dialog 3, clears the track info task, fills the activity's track
 * info fields from the item and the received TrackInfo, resets the scroll, clears the pending item
 * and shows dialog 2.
 */
package com.nordeto.jayztopofsong;

final class Audio472457TrackInfoListener implements TrackInfoListener {

  final Audio472457 activity;
  final AudioItem item;

  Audio472457TrackInfoListener(Audio472457 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    activity.removeDialog(3);
    Audio472457.clearTrackInfoTask(activity);
      
    activity.trackInfoTitle = item.title;
    // A null info leaves artist, album and year as empty strings rather than null; the Shoutcast
    // field is cleared in either case.
    if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    Audio472457.resetTrackInfoScroll(activity);
    activity.showingTrackInfo = true;
    Audio472457.clearPendingItem(activity);
    activity.showDialog(2);
  }
}
