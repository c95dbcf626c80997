/*
 * Stand-in for the phone's Nokia UI API sound class, which no registry serves. It makes no noise:
 * a play keeps the sound in its playing state for as long as the tone data would last (here 50 ms
 * a byte, times the loops), and getState answers 1 (stopped) again afterwards.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private static final int PLAYING = 0;
    private static final int STOPPED = 1;

    private final byte[] data;
    private long playingUntil;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public int getState() {
        return System.currentTimeMillis() < playingUntil ? PLAYING : STOPPED;
    }

    public void play(int loop) {
        playingUntil = System.currentTimeMillis() + 50L * data.length * loop;
    }
}
