/*
 * Lets a caller ask whether pausing or seeking is possible before seeking the player to a position
 * in milliseconds.
 */
package com.mivorio.dev433056.app471224;

/**
 * What SoundboardService may do with AudioService's player.
 */
interface PlayerControl {
    enum Capability {
        PAUSE, SEEK_TO
    }

    /**
     * SEEK_TO is false for live streams; nothing is supported without a player.
     */
    boolean supports(Capability capability);

    void seekTo(int ms);
}
