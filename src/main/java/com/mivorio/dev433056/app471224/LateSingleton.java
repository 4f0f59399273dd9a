/*
 * Holds one instance, created once when Holder is first accessed.
 */
package com.mivorio.dev433056.app471224;

final class LateSingleton {

	private LateSingleton() {
	}

	static final class Holder {
		static final LateSingleton INSTANCE = new LateSingleton();
	}
}
