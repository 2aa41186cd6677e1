// Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's speaker is a
// device: this keeps the tone data and whether it is playing, and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private int type;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        playing = false;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
