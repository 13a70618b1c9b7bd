package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound: the phone's tone player is a device, so playing does
 * nothing here.
 */
public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }
}
