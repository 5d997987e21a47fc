package com.sollania.laguupinipinmp3cover;

final class Audioplayer_1595821451_518458a29a$17
implements TrackInfoListener {
    final Audioplayer_1595821451_518458a29a this$0;
    final AudioItem val$item;

    Audioplayer_1595821451_518458a29a$17(Audioplayer_1595821451_518458a29a audioplayer_1595821451_518458a29a, AudioItem audioItem) {
        this.this$0 = audioplayer_1595821451_518458a29a;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never visible together.
        this.this$0.removeDialog(3);
        Audioplayer_1595821451_518458a29a.access$4900(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            // Missing track info blanks the fields instead of keeping values from a previously
            // shown item.
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The comment is always cleared because TrackInfo supplies no comment value here.
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1595821451_518458a29a.access$4700(this.this$0);
        // infoReady is set only after every info field is filled, so readers never see a
        // half-filled set.
        this.this$0.infoReady = true;
        Audioplayer_1595821451_518458a29a.access$5100(this.this$0);
        this.this$0.showDialog(2);
    }
}
