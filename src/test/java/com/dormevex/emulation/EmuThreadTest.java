/*
 * Plain JUnit test of EmuThread's loop lifecycle as seen through its Callback. With emulateFrame
 * always returning true, the loop must keep running until stop, and stop must return only after
 * both the start and exit callbacks have run. With emulateFrame returning false, the thread must
 * end by itself while isStarted stays true until stop is called.
 */
package com.dormevex.emulation;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EmuThreadTest {
    @Test
    public void theLoopRunsUntilStoppedOrItsFrameSaysNo() throws Exception {
        final List<String> calls = new ArrayList<>();
        // A one-element array lets the anonymous callback bump a counter that the test can read
        // afterwards.
        final int[] frames = {0};
        EmuThread thread = new EmuThread(new EmuThread.Callback() {
            public void onEmuThreadStart() { calls.add("start"); }
            public void onEmuThreadExit() { calls.add("exit"); }
            public boolean emulateFrame() { frames[0]++; return true; }
        });
        thread.start();
        // The 20 ms pause gives the loop time to start and run some frames before the checks.
        Thread.sleep(20);
        assertTrue(thread.isAlive());
        thread.stop();
        // stop returns once the loop has left
        assertEquals("[start, exit]", calls.toString());
        assertFalse(thread.isStarted());
        assertTrue(frames[0] > 0);

        EmuThread once = new EmuThread(new EmuThread.Callback() {
            public void onEmuThreadStart() { }
            public void onEmuThreadExit() { calls.add("done"); }
            public boolean emulateFrame() { return false; }
        });
        once.start();
        Thread.sleep(20);
        // The thread has already died, yet it still counts as started; the first case shows that
        // only stop resets this flag.
        assertTrue(once.isStarted());
        assertFalse(once.isAlive());
        once.stop();
        assertEquals("done", calls.get(2));
    }
}
