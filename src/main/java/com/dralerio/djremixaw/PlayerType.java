package com.dralerio.djremixaw;

/**
 * How the player plays a track: STREAM plays it from its uri as it arrives.
 */
public enum PlayerType {
    STREAM
}
