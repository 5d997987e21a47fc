package com.sollania.laguupinipinmp3cover;

final class Audioplayer_1595821451_518458a29a$18
implements Runnable {
    final Audioplayer_1595821451_518458a29a this$0;
    final AudioItem val$item;

    Audioplayer_1595821451_518458a29a$18(Audioplayer_1595821451_518458a29a audioplayer_1595821451_518458a29a, AudioItem audioItem) {
        this.this$0 = audioplayer_1595821451_518458a29a;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback when no track info is available; it fills the same fields as the listener with
        // blank artist, album and genre.
        this.this$0.removeDialog(3);
        Audioplayer_1595821451_518458a29a.access$4900(this.this$0);
        // Here access$5100 runs before the fields are set, unlike the listener, which calls it
        // after infoReady.
        Audioplayer_1595821451_518458a29a.access$5100(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1595821451_518458a29a.access$4700(this.this$0);
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}
