package com.nordeto.jayztopofsong;

final class Audio471013Closure17
  implements TrackInfoListener
{
  final Audio471013 activity;
  final AudioItem item;

  Audio471013Closure17(Audio471013 paramAudio471013, AudioItem paramAudioItem)
  {
    this.activity = paramAudio471013;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio471013.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio471013.access$5100(this.activity);
    this.activity.trackInfoShowing = true;
    Audio471013.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
