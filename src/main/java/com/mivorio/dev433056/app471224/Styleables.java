package com.mivorio.dev433056.app471224;

final class Styleables {

	static final class Attrs {
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
		static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
