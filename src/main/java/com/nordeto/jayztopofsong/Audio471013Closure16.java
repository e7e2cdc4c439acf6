package com.nordeto.jayztopofsong;

final class Audio471013Closure16
  implements HtmlFetchTask.DownloadListener
{
  final Audio471013 activity;
  final AudioItem item;

  Audio471013Closure16(Audio471013 paramAudio471013, AudioItem paramAudioItem)
  {
    this.activity = paramAudio471013;
    this.item = paramAudioItem;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo)
  {
    Audio471013.access$3300(this.activity, this.item, paramShoutcastInfo);
  }

  @Override
  public final void onHtmlReceived(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    default:
      break;
    case -3:
    case -1:
      this.activity.lastHtml = paramString;
    }
  }
}
