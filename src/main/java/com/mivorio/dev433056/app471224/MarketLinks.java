/*
 * Gathers store-link helpers: fixed store flags, an id cut from a link, and opening a link with a
 * web fallback.
 */
package com.mivorio.dev433056.app471224;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links. This build is for Google Play, so the Amazon and alternate-store paths are off.
 */
final class MarketLinks {

	static boolean isAmazon() {
		return false;
	}

	static boolean isAlternate() {
		return false;
	}

	static String getAmazonId(String sublink) {
		// Everything after the first "id=" is the id, e.g. "details?id=abc" gives "abc"; without
		// "id=" the result is empty.
		int index = sublink.indexOf("id=");
		return index < 0 ? "" : sublink.substring(index + 3);
	}

	static String getAlternateLink(Context context, String sublink) {
		return null;
	}

	/**
	 * Opens appUri; when no app answers it, opens webUri.
	 */
	static void openLink(Context context, String appUri, String webUri) {
		try {
			context.startActivity(viewIntent(context, appUri));
		} catch (ActivityNotFoundException e) {
			context.startActivity(viewIntent(context, webUri));
		}
	}

	private static Intent viewIntent(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK, or Android throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
