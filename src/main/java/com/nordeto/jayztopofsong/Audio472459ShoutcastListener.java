package com.nordeto.jayztopofsong;

/**
 * Passes a fetched Shoutcast status to the activity and keeps the address of a failed fetch.
 */
final class Audio472459ShoutcastListener implements HtmlFetchTask.DownloadListener {

    private final Audio472459 audio;
    private final AudioItem item;

    Audio472459ShoutcastListener(Audio472459 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        Audio472459.showShoutcastInfo(audio, this.item, info);
    }

    @Override
    public final void onHtmlReceived(String url, int code) {
        // Codes other than -3 and -1 are ignored, so an earlier bad address stays until another -3
        // or -1 replaces it.
        if (code == -3
                            || code == -1) {
            audio.lastBadHtml = url;
        }
    }
}
