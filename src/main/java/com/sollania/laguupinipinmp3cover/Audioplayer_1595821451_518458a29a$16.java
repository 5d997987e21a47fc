package com.sollania.laguupinipinmp3cover;

final class Audioplayer_1595821451_518458a29a$16
implements TrackLoader.Listener {
    final Audioplayer_1595821451_518458a29a this$0;
    final AudioItem val$item;

    Audioplayer_1595821451_518458a29a$16(Audioplayer_1595821451_518458a29a audioplayer_1595821451_518458a29a, AudioItem audioItem) {
        this.this$0 = audioplayer_1595821451_518458a29a;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        Audioplayer_1595821451_518458a29a.access$3200(this.this$0, this.val$item, trackResult);
    }

    @Override
    public final void onMessage(String string, int n) {
        // Only messages with codes -3 or -1 are kept for display; all other codes are ignored.
        if (n == -3 || n == -1) {
            // Overwrites the previous message, so only the most recent matching one is shown.
            this.this$0.trackLoaderMessage = string;
        }
    }
}
