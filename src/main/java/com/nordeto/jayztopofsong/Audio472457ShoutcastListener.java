package com.nordeto.jayztopofsong;

// receives a live stream's Shoutcast status

final class Audio472457ShoutcastListener implements HtmlFetchTask.DownloadListener {

  final Audio472457 activity;
  final AudioItem item;

  Audio472457ShoutcastListener(Audio472457 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info) {
    Audio472457.showShoutcastInfo(activity, item, info);
  }

  @Override
  public final void onHtmlReceived(String url, int code) {
    // Only codes -3 and -1 record the address. Any other code leaves the last recorded bad address
    // as it was.
    if (code != -3 && code != -1) {
      return;
    }
    // keep the address whose status page could not be used
    activity.lastBadHtml = url;
  }

}
