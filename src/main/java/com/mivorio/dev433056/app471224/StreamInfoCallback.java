/*
 * Routes HtmlFetchTask results for one item into Audio63686. A parsed ShoutcastInfo goes straight
 * to getTrackInfoFromStream. For errors, a stream that is not HTML or has no status falls back to
 * basic track info, and any other reason closes the progress and shows an error on the UI thread.
 */
package com.mivorio.dev433056.app471224;

/**
 * Receives streamed data for one item and passes it to the outer activity to extract track info.
 */
final class StreamInfoCallback implements HtmlFetchTask.ResultCallback {
	final Audio63686 outer;
	final AudioItem item;

	StreamInfoCallback (final Audio63686 audio, final AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo result) {
		// Get track info from content of streamed data
		outer.getTrackInfoFromStream(item, result);
	}
			
	@Override
	public final void onError(String uri, int reason) {
		// Only NOT_HTML and NO_STATUS keep the stream's uri; all other reasons leave
		// lastTrackInfoHtml unchanged.
		switch (reason) {
			case HtmlFetchTask.NOT_HTML:
			case HtmlFetchTask.NO_STATUS:
				outer.lastTrackInfoHtml = uri;
				// Show the basic info instead
				outer.runOnUiThread(new BasicTrackInfoRunnable(outer, item));
				break;
			// Other error codes end the fetch and tell the user
			default:
				outer.dismissPlayerProgress();
				outer.runOnUiThread(new TrackInfoErrorRunnable(outer));
				break;
		}
	}
}
