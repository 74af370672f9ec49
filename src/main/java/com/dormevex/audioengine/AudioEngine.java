package com.dormevex.audioengine;

import java.nio.ByteBuffer;

/**
 * The native audio side: a time stretcher for slow motion, and a buffered output that plays
 * queued 16-bit PCM buffers. It lives in the emulator core's library.
 */
public class AudioEngine {
    static {
        System.loadLibrary("emuengine");
    }

    public static native void audioStretchOpen(int channels, int sampleRate);

    public static native void audioStretchClose();

    /** 1.0 leaves the sound as it is; 2.0 makes it twice as long. */
    public static native void audioStretchSetStretch(float stretch);

    /** Stretches size bytes in place; returns the new size in bytes. */
    public static native int audioStretchProcess(int channels, byte[] buffer, int size);

    public static native int audioStretchProcessDirect(int channels, ByteBuffer buffer, int size);

    public static native boolean openOutput(int sampleRate, int channels, int bufferCount);

    public static native void closeOutput();

    /** Queues one buffer; blocks while all buffers are queued. */
    public static native void write(ByteBuffer buffer, int size);

    public static native void play();

    public static native void pause();

    public static native void stop();

    public static native void flush();

    /** The number of queued buffers not yet played. */
    public static native int getBufferingCount();

    public static native void setVolume(int volume);
}
