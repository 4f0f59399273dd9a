/*
 * Holds one instance, created once when Holder is first accessed.
 */
package com.mivorio.dev433056.app471224;

final class EarlySingleton {

	private EarlySingleton() {
	}

	static final class Holder {
		static final EarlySingleton INSTANCE = new EarlySingleton();
	}
}
