package com.nordeto.jayztopofsong;

final class Audio472457Closure17 implements TrackInfoListener {

  final Audio472457 activity;
  final AudioItem item;

  Audio472457Closure17(Audio472457 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    activity.removeDialog(3);
    Audio472457.access$5300(activity);
      
    activity.trackInfoTitle = item.title;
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

    Audio472457.access$5100(activity);
    activity.showingTrackInfo = true;
    Audio472457.access$5500(activity);
    activity.showDialog(2);
  }
}
