/*
 * A Runnable that fills an Audio472459's track info fields from one item alone, blanking artist,
 * album, year and shoutcast, then shows dialog 2.
 */
package com.nordeto.jayztopofsong;

final class Audio472459ShowItemInfo implements Runnable {
    private final Audio472459 audio;
    private final AudioItem item;

    Audio472459ShowItemInfo(Audio472459 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // show only the item's own title and description
        audio.removeDialog(3);
        Audio472459.clearTrackInfoTask(audio);
        Audio472459.clearPendingItem(audio);
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio472459.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // Showing the dialog comes last so it is built from the fields just set; the pending task
        // and item are cleared before the fields change.
        audio.showDialog(2);
    }
}
