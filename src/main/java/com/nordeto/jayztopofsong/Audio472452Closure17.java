package com.nordeto.jayztopofsong;

final class Audio472452Closure17
  implements TrackInfoListener
{
  final Audio472452 activity;
  final AudioItem item;

  Audio472452Closure17(Audio472452 paramAudio472452, AudioItem paramAudioItem)
  {
    this.activity = paramAudio472452;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio472452.access$5300(this.activity);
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
    Audio472452.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio472452.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
