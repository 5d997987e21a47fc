package com.sollania.laguupinipinmp3cover;

import android.widget.Toast;

final class Audioplayer_1595821451_518458a29a$19
implements Runnable {
    final Audioplayer_1595821451_518458a29a this$0;

    Audioplayer_1595821451_518458a29a$19(Audioplayer_1595821451_518458a29a audioplayer_1595821451_518458a29a) {
        this.this$0 = audioplayer_1595821451_518458a29a;
    }

    @Override
    public final void run() {
        // The dialog 3 is closed before the toast so the failure message is not hidden behind it.
        this.this$0.removeDialog(3);
        // The duration value 1 selects Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
