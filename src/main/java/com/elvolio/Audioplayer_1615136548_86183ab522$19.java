package com.elvolio;

import android.widget.Toast;

final class Audioplayer_1615136548_86183ab522$19 implements Runnable {
    final Audioplayer_1615136548_86183ab522 outer;

    Audioplayer_1615136548_86183ab522$19(Audioplayer_1615136548_86183ab522 activity) {
        outer = activity;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
