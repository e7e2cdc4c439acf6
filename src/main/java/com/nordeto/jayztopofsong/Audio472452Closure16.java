package com.nordeto.jayztopofsong;

final class Audio472452Closure16
  implements HtmlFetchTask.DownloadListener
{
  final Audio472452 activity;
  final AudioItem item;

  Audio472452Closure16(Audio472452 paramAudio472452, AudioItem paramAudioItem)
  {
    this.activity = paramAudio472452;
    this.item = paramAudioItem;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo)
  {
    Audio472452.access$3300(this.activity, this.item, paramShoutcastInfo);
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
      this.activity.lastBadHtml = paramString;
    }
  }
}
