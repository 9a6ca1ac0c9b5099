/*
 * Single-value enum naming how playback happens; STREAM is its only choice.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * How tracks are played: streamed from where they are.
 */
public enum PlayerType {
    STREAM
}
