// Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's tone player is a
// device that the emulator doesn't have, so it plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public Sound(int freq, long duration) {
    }

    public Sound(byte[] data, int type) {
    }

    public void init(int freq, long duration) {
    }

    public void play(int loop) {
    }
}
