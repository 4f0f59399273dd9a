package com.mivorio.dev433056.app471224;

final class ShoutcastResultCallback implements 
		HtmlFetchTask.ResultCallback {

	final Audio63687 owner;
	final AudioItem item;
		
	ShoutcastResultCallback(Audio63687 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String uri, int reason) {
		// Error while fetching the HTML
		switch (reason) {
		// NO_STATUS and NOT_HTML keep the failing uri on the owner and show the basic info. Any other
		// reason may pass on a retry: the fetch ends with an error message.
		case HtmlFetchTask.NO_STATUS:
			owner.lastBadHtml = uri;
			owner.runOnUiThread(new ShowTrackInfoRunnable(owner, item));
			break;
		case HtmlFetchTask.NOT_HTML:
			owner.lastBadHtml = uri;
			owner.runOnUiThread(new ShowTrackInfoRunnable(owner, item));
			break;
		default:
			owner.cancelTrackInfoFetch();
			owner.runOnUiThread(new ShowTrackInfoErrorRunnable(owner));
			break;
		}
	}

}
