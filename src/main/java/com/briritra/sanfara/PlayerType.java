/*
 * Has one constant, so every check on the player type sees STREAM.
 */
package com.briritra.sanfara;

/** How the screens' tracks are played: streamed by AudioService. */
public enum PlayerType {
    STREAM
}
