package com.nordeto.jayztopofsong;

/**
 * Passes a fetched track item to the activity and keeps the page of a failed fetch.
 */
final class Audio472459Closure16 implements HtmlFetchTask.DownloadListener {

    private final Audio472459 audio;
    private final AudioItem item;

    Audio472459Closure16(Audio472459 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo track) {
        Audio472459.access$3300(audio, this.item, track);
    }

    @Override
    public final void onHtmlReceived(String badHtml, int result) {
        if (result == -3
                            || result == -1) {
            audio.lastBadHtml = badHtml;
        }
    }
}
