package com.nordeto.jayztopofsong;

final class Audio471013Closure18
  implements Runnable
{
  final Audio471013 activity;
  final AudioItem item;

  Audio471013Closure18(Audio471013 paramAudio471013, AudioItem paramAudioItem)
  {
    this.activity = paramAudio471013;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio471013.access$5300(this.activity);
    Audio471013.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio471013.access$5100(this.activity);
    this.activity.trackInfoShowing = true;
    this.activity.showDialog(2);
  }
}
