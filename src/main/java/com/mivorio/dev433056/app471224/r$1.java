package com.mivorio.dev433056.app471224;

import com.flurry.android.FlurryAgentListener;

final class r$1 implements FlurryAgentListener {

	@Override
	public void onSessionStarted() {
	}
}
