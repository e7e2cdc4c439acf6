/*
 * Passes Shoutcast data fetched for a live stream to the activity's info dialog. When the fetch
 * reports code -3 or -1, it stores that URL as lastBadHtml on the activity.
 */
package com.nordeto.jayztopofsong;

final class Audio471013ShoutcastListener
  implements HtmlFetchTask.DownloadListener
{
  final Audio471013 activity;
  final AudioItem item;

  Audio471013ShoutcastListener(Audio471013 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    Audio471013.showShoutcastInfo(this.activity, this.item, info);
  }

  @Override
  public final void onHtmlReceived(String url, int code)
  {
    switch (code)
    {
    default:
      break;
    case -3:
    case -1:
      this.activity.lastBadHtml = url;
    }
  }
}
