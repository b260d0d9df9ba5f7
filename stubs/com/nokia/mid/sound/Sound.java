// Stand-in for Nokia's com.nokia.mid.sound.Sound: the speaker is a device, so this keeps the
// sound's data, gain and play state and makes no noise.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private final int type;
    private int gain = 255;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    /**
     * Loop count ignored, unlike Nokia's Sound.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
