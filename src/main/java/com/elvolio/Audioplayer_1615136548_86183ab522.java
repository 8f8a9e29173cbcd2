package com.elvolio;

/**
 * The player screen under its generated name: the same screen as AudioplayerActivity, through
 * the callbacks $16..$19, which fill the info* fields that it shows. It declares no anonymous
 * class, whose compiled names would clash with those of $16..$19.
 */
public class Audioplayer_1615136548_86183ab522 extends AudioplayerActivity {
    // URL of the last download that failed or was cancelled
    String downloadUrl;

    // the chosen track
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;

    boolean infoReady;

    // accessors that $16..$19 call
    static void access$3300(Audioplayer_1615136548_86183ab522 outer, AudioItem item, DownloadResult result) {
        outer.handleDownloadResult(item, result);
    }

    static void access$5100(Audioplayer_1615136548_86183ab522 outer) {
        outer.updateUI();
    }

    static void access$5300(Audioplayer_1615136548_86183ab522 outer) {
        outer.showMoreOptions();
    }

    static void access$5500(Audioplayer_1615136548_86183ab522 outer) {
        outer.refreshPlayerControls();
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1615136548_86183ab522$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1615136548_86183ab522$17(this, item);
    }

    @Override
    Runnable createLoadedRunnable(AudioItem item) {
        return new Audioplayer_1615136548_86183ab522$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audioplayer_1615136548_86183ab522$19(this);
    }

    @Override
    String trackTitle() {
        return infoTitle;
    }

    @Override
    String trackDetails() {
        return joinFields(new int[] { R.string.field_artist, R.string.field_album, R.string.field_genre, R.string.field_comment, R.string.field_description },
                infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    // no picture is kept for this screen
    @Override
    String trackImage() {
        return "";
    }

    @Override
    boolean isPlayerReady() {
        return infoReady;
    }
}
