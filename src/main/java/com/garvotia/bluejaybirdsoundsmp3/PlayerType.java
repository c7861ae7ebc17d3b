/*
 * A one-constant enum; adding a constant ahead of STREAM would change its ordinal.
 */
package com.garvotia.bluejaybirdsoundsmp3;

/**
 * How the audio service plays a track. The screens send it as the ordinal in the PLAYER_TYPE extra,
 * always 0, so STREAM must stay first.
 */
public enum PlayerType {
    STREAM
}
