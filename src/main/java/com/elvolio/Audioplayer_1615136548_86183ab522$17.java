package com.elvolio;

final class Audioplayer_1615136548_86183ab522$17 implements TrackInfoCallback {
	final Audioplayer_1615136548_86183ab522 outer;
	final AudioItem item;

	Audioplayer_1615136548_86183ab522$17(Audioplayer_1615136548_86183ab522 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1615136548_86183ab522.access$5300(outer);
		outer.infoTitle = item.title;
		if(trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		} else{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1615136548_86183ab522.access$5100(outer);
		outer.infoReady = true;
		Audioplayer_1615136548_86183ab522.access$5500(outer);
		outer.showDialog(2);
	}
}
