package com.nordeto.jayztopofsong;

// receives the result of a track info download

final class Audio472457Closure16 implements HtmlFetchTask.DownloadListener {

  final Audio472457 activity;
  final AudioItem item;

  Audio472457Closure16(Audio472457 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo result) {
    Audio472457.access$3300(activity, item, result);
  }

  @Override
  public final void onHtmlReceived(String htmlFilename, int errorCode) {
    if (errorCode != -3 && errorCode != -1) {
      return;
    }
    // keep the file name of the page that could not be used
    activity.lastBadHtml = htmlFilename;
  }

}
