package com.mivorio.dev433056.app471224;

final class HtmlResultListener implements HtmlFetchTask.ResultCallback {
    final Audio63685 audio;
    final AudioItem item;

    HtmlResultListener(Audio63685 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.audio.showShoutcast(this.item, info);
    }

    @Override
    public final void onError(String uri, int reason) {
        // Only NOT_HTML and NO_STATUS record the uri in lastBadHtml; the basic info is shown then.
        // Every other reason ends the fetch and shows the error.
        switch (reason) {
            case HtmlFetchTask.NOT_HTML:
            case HtmlFetchTask.NO_STATUS:
                this.audio.lastBadHtml = uri;
                this.audio.runOnUiThread(new NoTrackInfoRunnable(this.audio, this.item));
                return;
            default:
                this.audio.getUnknownArtistAlbumTitle();
                this.audio.runOnUiThread(new UnableToGetInfoRunnable(this.audio));
        }
    }
}
