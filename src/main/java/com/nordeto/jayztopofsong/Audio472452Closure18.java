package com.nordeto.jayztopofsong;

final class Audio472452Closure18
  implements Runnable
{
  final Audio472452 activity;
  final AudioItem item;

  Audio472452Closure18(Audio472452 paramAudio472452, AudioItem paramAudioItem)
  {
    this.activity = paramAudio472452;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio472452.access$5300(this.activity);
    Audio472452.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio472452.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
