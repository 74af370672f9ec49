package com.dormevex.audioengine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The native audio side, in the core's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    private static short sample(byte[] pcm, int i) {
        return ByteBuffer.wrap(pcm).order(ByteOrder.nativeOrder()).getShort(i * 2);
    }

    @Test
    public void slowMotionStretchesTheSoundWithinTheBuffer() {
        byte[] pcm = new byte[64];
        ByteBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 4; i++) in.putShort((short) (i * 1000)).putShort((short) (-i * 1000));
        AudioEngine.audioStretchOpen(2, 44100);
        AudioEngine.audioStretchSetStretch(2.0f);
        assertEquals(32, AudioEngine.audioStretchProcess(2, pcm, 16));
        // each channel twice as long, the new samples between the old ones
        assertEquals(500, sample(pcm, 2));
        assertEquals(-500, sample(pcm, 3));
        assertEquals(1000, sample(pcm, 4));
        // never past the buffer's end
        AudioEngine.audioStretchSetStretch(8.0f);
        assertEquals(64, AudioEngine.audioStretchProcess(2, new byte[64], 16));
        AudioEngine.audioStretchSetStretch(1.0f);
        assertEquals(16, AudioEngine.audioStretchProcess(2, pcm, 16));
        AudioEngine.audioStretchClose();
    }

    @Test
    public void theOutputPlaysQueuedBuffersAtTheAudioRate() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(4410 * 4);
        assertTrue(AudioEngine.openOutput(44100, 2, 3));
        AudioEngine.play();
        long start = System.nanoTime();
        for (int i = 0; i < 4; i++) AudioEngine.write(buffer, 4410 * 4);
        // 100 ms buffers: the fourth waits until the first has played
        assertTrue(System.nanoTime() - start > 80_000_000L);
        assertEquals(3, AudioEngine.getBufferingCount());
        AudioEngine.pause();
        AudioEngine.flush();
        assertEquals(0, AudioEngine.getBufferingCount());
        AudioEngine.stop();
        AudioEngine.closeOutput();
    }
}
