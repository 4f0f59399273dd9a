/*
 * Shared static limits that anyone may assign. Both stay 0 until something sets them.
 */
package com.mivorio.dev433056.app471224;

/**
 * The largest bitmap the hardware canvas can draw, read by MaxTextureSizeLinearLayout; 0 = unknown.
 */
final class TextureLimits {
	static int maxWidth;
	static int maxHeight;
}
