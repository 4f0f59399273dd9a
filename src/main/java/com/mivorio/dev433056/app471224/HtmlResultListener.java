package com.mivorio.dev433056.app471224;

final class HtmlResultListener implements ShoutcastInfoFetcher.ResultCallback {
    final Audio63685 audio;
    final AudioItem item;

    HtmlResultListener(Audio63685 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        this.audio.showShoutcast(this.item, info);
    }

    @Override
    public final void onFailure(String str, int i) {
        // Only codes -3 and -1 record the text in lastBadHtml. Every other code is ignored.
        switch (i) {
            case -3:
            case -1:
                this.audio.lastBadHtml = str;
                return;
            default:
        }
    }
}
