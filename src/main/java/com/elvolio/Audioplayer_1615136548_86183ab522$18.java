package com.elvolio;

final class Audioplayer_1615136548_86183ab522$18 implements Runnable {
    final Audioplayer_1615136548_86183ab522 outer;
    final AudioItem item;

    Audioplayer_1615136548_86183ab522$18(Audioplayer_1615136548_86183ab522 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
 		Audioplayer_1615136548_86183ab522.access$5300(outer);
		Audioplayer_1615136548_86183ab522.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1615136548_86183ab522.access$5100(outer);
		outer.infoReady = true;
		outer.showDialog(2);
    }
}
