/*
 * Passes one audio item's stream-status result on to the activity: parsed status goes to its
 * static showShoutcastInfo helper, and a fetch that reports code -1 or -3 leaves the URL in the
 * activity's lastBadHtml.
 */
package com.nordeto.jayztopofsong;

final class Audio472452ShoutcastListener
  implements HtmlFetchTask.DownloadListener
{
  final Audio472452 activity;
  final AudioItem item;

  Audio472452ShoutcastListener(Audio472452 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    Audio472452.showShoutcastInfo(this.activity, this.item, info);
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
