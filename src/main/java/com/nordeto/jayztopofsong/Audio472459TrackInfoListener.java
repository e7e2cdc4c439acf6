/*
 * Receives fetched track info for one item and shows it in dialog 2 of an Audio472459, taking
 * title and description from the item and artist, album and year from the result.
 */
package com.nordeto.jayztopofsong;

final class Audio472459TrackInfoListener implements TrackInfoListener {
    private final Audio472459 audio;
    private final AudioItem item;

    Audio472459TrackInfoListener(Audio472459 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // fill the track info fields and show the track info dialog
        audio.removeDialog(3);
        Audio472459.clearTrackInfoTask(audio);
        audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with these three fields blank rather than left
        // over from an earlier item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio472459.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // The pending item is cleared only after the fields are filled, whereas
        // Audio472459ShowItemInfo clears it before.
        Audio472459.clearPendingItem(audio);
        audio.showDialog(2);
    }
}
