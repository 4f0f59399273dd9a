package com.mivorio.dev433056.app471224;

final class ViewStyleables {

	static final class styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
