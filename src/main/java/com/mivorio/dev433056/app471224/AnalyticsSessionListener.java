/*
 * A Flurry agent listener whose session-start callback does nothing.
 */
package com.mivorio.dev433056.app471224;

import com.flurry.android.FlurryAgentListener;

final class AnalyticsSessionListener implements FlurryAgentListener {

	@Override
	public void onSessionStarted() {
	}
}
