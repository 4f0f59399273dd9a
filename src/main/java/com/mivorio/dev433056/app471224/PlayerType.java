/*
 * Enumerates the two ways remote items are played.
 */
package com.mivorio.dev433056.app471224;

/**
 * How remote items are played: STREAM plays them from the network, LOCAL prefers a downloaded copy.
 */
enum PlayerType {
	STREAM, LOCAL
}
