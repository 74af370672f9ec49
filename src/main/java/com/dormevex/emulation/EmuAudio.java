/*
 * Sends the emulator's 16-bit PCM output either to a Java AudioTrack stream or to the native
 * AudioEngine output, picked by the low-latency preference when init runs. init reads preferences
 * and the engine's sound format, builds one backend into mInterface, opens the time-stretch
 * processor and requests audio focus. After that, callers fill the buffer from getBuffer or
 * getNativeBuffer, then call write, which sends the byte count EmuEngine reports and first
 * stretches it in slow motion. The time spent blocked in writes builds up in mWaitNanoTime until
 * getWaitNanoTime drains it. getBufferingSamples reports the sample frames still queued, for
 * pacing.
 */
package com.dormevex.emulation;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dormevex.audioengine.AudioEngine;
import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.utils.EnvironmentMan;
import com.dormevex.utils.PreferencesMan;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Receives audio focus callbacks once init registers this object through requestAudioFocus; uninit
 * gives the focus up again.
 */
public class EmuAudio implements AudioManager.OnAudioFocusChangeListener {
    private static final boolean         AUDIO_DEF_ENABLE             = true;
    private static final int             AUDIO_DEF_VOLUME             = 100;
    private static final boolean         AUDIO_DEF_LOWLATENCY         = false; // default = false

    public static final int              PREF_AUDIO_ENABLE            = R.string.pref_key_audio_enable;
    public static final int              PREF_AUDIO_VOLUME            = R.string.pref_key_audio_volume;
    public static final int              PREF_AUDIO_LOWLATENCY        = R.string.pref_key_audio_low_latency;

    // 오디오 버퍼 갯수
    private static final int             AUDIO_DEF_BUFF_COUNT_TRACK   = 8;
    /**
     * loadPreferences sets mAudioBufferCount to this native ring size when low latency is on, and
     * to the AudioTrack count otherwise.
     */
    private static final int             AUDIO_DEF_BUFF_COUNT_NATIVE  = 6;

    private AudioManager                 mAudioManager                = null;
    private boolean                      mEnable                      = AUDIO_DEF_ENABLE;
    private int                          mAudioVolume                 = AUDIO_DEF_VOLUME;
    private int                          mAudioBufferCount            = AUDIO_DEF_BUFF_COUNT_TRACK;
    private boolean                      mAudioLowLatency             = AUDIO_DEF_LOWLATENCY;

    /**
     * Nanoseconds spent inside backend write calls, summed across frames until getWaitNanoTime
     * reads and zeroes it.
     */
    private long                         mWaitNanoTime                = 0;

    private int                          mTotalBufferSize             = 0; // 전체 버퍼 크기
    /**
     * Counted in sample frames, since both backends multiply it by 4 bytes (two channels of 16
     * bits); -1 from the engine makes init stop before a backend is built.
     */
    private int                          mBufferSize                  = 0; // 엔진이 알려주는 사운드 버퍼 길이
    /**
     * Example: 48000 Hz, 2 channels, 16 bits at 60 fps gives 48000*2*2/60 = 3200 bytes per video
     * frame.
     */
    private int                          mBufferSizePerFrame          = 0; // 프레임당 버퍼 크기 (byte단위)
    private int                          mChannels                    = 2;
    private int                          mSampleRate                  = 0;
    
    /**
     * Below 1.0 the audio is stretched by 1/mSpeed; at 1.0 or above the stretch stays 1.0.
     */
    private float                        mSpeed                       = 1.0f;// for slomo/fastmo

    private EmuAudioInterface            mInterface                   = null;

    // 필요 이벤트 : 초기화, 해제, 버퍼가져오기, 쓰기
    interface EmuAudioInterface {
        void                    init();
        void                    uninit();
        void                    reset();
        boolean                 isAvailable();
        /**
         * Only the AudioTrack backend returns an array here; the native backend returns null and
         * serves getNativeBuffer instead.
         */
        byte[]                  getBuffer(); // 16bit PCM 버퍼 (byte 단위)
        ByteBuffer              getNativeBuffer();
        void                    setSpeed();
        void                    setVolume(int vol);


        void                    pause();
        void                    resume();

        void                    write();
        /**
         * Sample frames handed to the device but not yet played, used by callers to judge how far
         * audio runs ahead.
         */
        int                     getBufferingSamples();
        void                    resetBufferingSamples();

        boolean isNative();
    }



    ///////////////////////////////////
    // AudioTrack
    ///////////////////////////////////
    private class EmuAudioTrack implements EmuAudioInterface {
        /**
         * Sample frames written since the last init or resync, compared against the playback head
         * to find the queued amount.
         */
        private int                 mTotalWritten                = 0;
        private byte[]              mAudioBuf                    = null; // 16bit PCM 버퍼
        private AudioTrack          mAudioTrack                  = null;

        @Override
        public boolean isNative() {
            return false;
        }

        @Override
        public void init() {
            mTotalWritten = 0;

            // 버퍼 사이즈 할당
            try {
                // Always sized for stereo, whatever mChannels is: 800 sample frames give 3200
                // bytes.
                mAudioBuf = new byte[mBufferSize * 2 * 2]; // sample per frame, 2bytes per sample, 2 channels => byte 개수
                // Asks the track for room for several video frames: 8 buffers * 3200 bytes = 25600
                // bytes.
                mTotalBufferSize = mAudioBufferCount * mBufferSizePerFrame; // buffer count * buffersize(in bytes)

                // A builder exception is swallowed here so the retry below still runs with a
                // smaller buffer.
                mAudioTrack = createAudioTrack();
            } catch (Exception e) {
            }

            // 실패하면 최소 버퍼 크기로 다시 생성
            try {
                if (mAudioTrack == null) {
                    // Retries with the platform's minimum buffer size for the same rate, channel
                    // mask and encoding.
                    mTotalBufferSize = AudioTrack.getMinBufferSize(EmuAudio.this.mSampleRate, (mChannels == 2)?(AudioFormat.CHANNEL_OUT_STEREO):(AudioFormat.CHANNEL_OUT_MONO), AudioFormat.ENCODING_PCM_16BIT);
                    mAudioTrack = createAudioTrack();
                }

                mTotalWritten = 0;
                // If the retry or play throws, uninit drops the track and array, so isAvailable
                // reports false.
                mAudioTrack.play();
            } catch (Exception e) {
                uninit();
            }
        }

        @Override
        public void uninit() {
            if (mAudioTrack != null) {
                try {
                    // stop comes before release; any exception is ignored so the field is still
                    // cleared below.
                    mAudioTrack.stop();
                    mAudioTrack.release();
                } catch (Exception e) {
                }
                mAudioTrack = null;
            }

            mAudioBuf = null;
            mTotalWritten = 0;
        }

        @Override
        public void reset() {
            if (mAudioTrack != null) {
                // flush discards only on a paused or stopped track.
                mAudioTrack.pause();
                // The track stays paused after this; resume must be called to restart playback.
                mAudioTrack.flush();
            }
        }

        @Override
        public void pause() {
            if (mAudioTrack != null) {
                mAudioTrack.pause();
            }
        }

        @Override
        public void resume() {
            if (mAudioTrack != null)
                mAudioTrack.play();
        }

        @Override
        public boolean isAvailable() {
            return (mAudioTrack != null);
        }

        @Override
        public byte[] getBuffer() {
            return mAudioBuf;
        }

        @Override
        public ByteBuffer getNativeBuffer() {
             return null;
        }

        @Override
        public void write() {
            if (mAudioTrack != null && mAudioBuf != null) {
                int writtenSize = EmuEngine.getSoundLastWrittenSize();
                if(mSpeed < 1.0f) {
                    // The stretcher returns a new byte length, and the write below sends that
                    // length from the same array.
                    writtenSize =  AudioEngine.audioStretchProcess(mChannels, mAudioBuf, writtenSize);
                }

                long nanoTime = System.nanoTime();
                // Blocks until the track accepts the data, so the time measured here is how long
                // the emulator waited for audio.
                int wrote = mAudioTrack.write(mAudioBuf, 0, writtenSize); // blocking
                mWaitNanoTime += System.nanoTime() - nanoTime;        
                
                // Converts bytes to sample frames: 3200 stereo bytes / 4 = 800 frames, or 3200
                // mono bytes / 2 = 1600 frames.
                mTotalWritten += (mChannels == 2)?(wrote/4):(wrote/2);
            }
        }

        @Override
        public int getBufferingSamples() {
            if (mAudioTrack == null)
                return 0;

            int pos = mAudioTrack.getPlaybackHeadPosition();

            // Written minus played frames: 4000 written with the head at 3200 leaves 800 queued.
            return (mTotalWritten - pos);
        }

        @Override
        public void resetBufferingSamples() {
            if (mAudioTrack == null)
                return;

            // Aligning the written count with the head makes getBufferingSamples read zero until
            // the next write.
            mTotalWritten = mAudioTrack.getPlaybackHeadPosition();
        }

        @Override
        public void setSpeed() {
            if(mAudioTrack != null) {
                float stretch = 1.0f;
                if(mSpeed < 1.0f) { // slowmo
                    // Example: speed 0.5 gives stretch 2.0, so each frame's audio plays twice as
                    // long.
                    stretch = 1.0f/mSpeed;
                }

                AudioEngine.audioStretchSetStretch(stretch);
                mAudioTrack.flush();
                // Resyncs the written counter so the queued count restarts from the current head
                // after the stretch change.
                resetBufferingSamples();
            }
        }

        @Override
        public void setVolume(int vol) {
            if(mAudioTrack != null) {
                // Maps the 0..100 setting linearly onto the track's gain range; with a 0..1 range,
                // 50 becomes 0.5.
                float volume = AudioTrack.getMinVolume() + (AudioTrack.getMaxVolume() - AudioTrack.getMinVolume() ) * vol / 100.0f;
                mAudioTrack.setVolume(volume);
            }
        }

        ///////////////////////////////////
        // private
        ///////////////////////////////////
        private AudioTrack createAudioTrack() {
            // Builds a streaming 16-bit PCM track with game usage and buffer size
            // mTotalBufferSize; on Oreo or later it always asks for low-latency mode, whatever the
            // preference says.
            AudioTrack.Builder builder = new AudioTrack.Builder();

            builder.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                .build())
                .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(mSampleRate)
                    .setChannelMask((mChannels == 2)?(AudioFormat.CHANNEL_OUT_STEREO):(AudioFormat.CHANNEL_OUT_MONO))
                    .build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(mTotalBufferSize)
                ;

            // 빠른 오디오 - 오레오 이후
            if (EnvironmentMan.isOreoOrLater())
                builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);

            return builder.build();
        }
    }

    ///////////////////////////////////
    // Native (AudioEngine)
    ///////////////////////////////////
    private class EmuAudioNative implements EmuAudioInterface {
        /**
         * Set only after openOutput succeeds, and every native call below checks it first.
         */
        private boolean             mOpened                      = false;
        /**
         * Ring of direct buffers; mCurrentBuffer is the slot getNativeBuffer hands out and write
         * sends next.
         */
        private ByteBuffer[]        mNativeBuf                   = null; // 16bit PCM 버퍼들
        private int                 mCurrentBuffer               = 0;

        /**
         * Records whether playback was running, so the recovery in write restores the same state
         * after a flush.
         */
        private boolean             mPlaying                     = false;

        public boolean isNative() {
            return true;
        }

        @Override
        public void init() {
            mWaitNanoTime = 0;
            mCurrentBuffer = 0;

            mTotalBufferSize = mAudioBufferCount * mBufferSize;

            // 버퍼 사이즈 할당
            mNativeBuf = new ByteBuffer[mAudioBufferCount];
            for (int i = 0; i < mAudioBufferCount; ++i) {
                // Direct and in native byte order so the native side can read the samples in
                // place; 800 frames * 4 = 3200 bytes each.
                mNativeBuf[i] = ByteBuffer.allocateDirect(mBufferSize * 4); // sample/frame * 2 bytes per sample * 2ch
                mNativeBuf[i].order(ByteOrder.nativeOrder());
            }
            
            // On failure uninit runs with mOpened still false, so the engine is neither stopped
            // nor closed.
            if(!AudioEngine.openOutput(mSampleRate, mChannels, mAudioBufferCount)) {
                uninit();
                return;
            }

            AudioEngine.play(); 
            mPlaying = true;
            mOpened = true;                
        }

        @Override
        public void uninit() {
            if (mOpened) {
                AudioEngine.stop();
                AudioEngine.closeOutput();
            }

            mNativeBuf = null;

            mOpened = false;
            mCurrentBuffer = 0;          
        }

        @Override
        public void reset() {
            if(!mOpened)
                return;

            AudioEngine.flush();
        }

        @Override
        public void pause() {
            if(!mOpened)
                return;

            AudioEngine.pause();
            mPlaying = false;
        }

        @Override
        public void resume() {
            if (!mOpened)
                return;

            AudioEngine.play();
            mPlaying = true;            
        }

        @Override
        public boolean isAvailable() {
            return (mOpened);
        }

        @Override
        public byte[] getBuffer() {
            return null;
        }

        @Override
        public ByteBuffer getNativeBuffer() {
            // Callers must fill this slot before write, because write sends it and then moves the
            // index on.
            return mNativeBuf[mCurrentBuffer];
        }

        @Override
        public void write() {
            if (!mOpened)
                return;

            int writtenSize = EmuEngine.getSoundLastWrittenSize();

            if(mSpeed < 1.0f) {
                writtenSize =  AudioEngine.audioStretchProcessDirect(mChannels, mNativeBuf[mCurrentBuffer], writtenSize);
            }

            // if underrun, force reset
            if(getBufferingSamples() < 0) {
                boolean playing = mPlaying;

                reset();

                if(playing)
                    resume();
            }


            long nanoTime = System.nanoTime();            
            AudioEngine.write(mNativeBuf[mCurrentBuffer], writtenSize);
            mWaitNanoTime += System.nanoTime() - nanoTime;  
             
            // The next frame fills a different slot than the one just sent; with 6 buffers, index
            // 5 wraps to 0.
            mCurrentBuffer = (mCurrentBuffer+1)%mAudioBufferCount;
   
        }

        @Override
        public int getBufferingSamples() {
            // 설명 : 대기중인 버퍼 개수 * 프레임당 byte 수를 샘플 수로 환산
            if (!mOpened)
                return 0;

            int nBuffers = AudioEngine.getBufferingCount(); // device에서 재생 대기중인 오디오 버퍼개수
            // Example: 3 pending buffers * 3200 bytes = 9600 bytes, which is 2400 stereo sample
            // frames after dividing by 4.
            int pendingBufferSize = nBuffers * mBufferSizePerFrame;
            if (mChannels == 2)
                return pendingBufferSize / 4;

            return pendingBufferSize / 2;
        }

        @Override
        public void resetBufferingSamples() {
            // native에서는 할 일 없음
        }

        @Override
        public void setSpeed() {
            if(!mOpened)
                return;

            float stretch = 1.0f;
            if(mSpeed < 1.0f) { // slowmo
                stretch = 1.0f/mSpeed;
            }

            AudioEngine.audioStretchSetStretch(stretch);
            AudioEngine.flush();
            resetBufferingSamples();                 
        }

        @Override
        public void setVolume(int volume) {
            // Passes the 0..100 value through without checking mOpened, unlike the other native
            // calls.
            AudioEngine.setVolume(volume);
        }


    };

    public EmuAudio(Context context){
        // Focus requests in init and abandonment in uninit both go through this system service.
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private int getSoundBufferSizePerFrame(int sampleRate, int channels, int bitsPerSample) {
        // Whole-byte frame size; bitsPerSample/8 turns 16 bits into 2 bytes before the frame-rate
        // division.
        int bytesPerFrame = (int) (sampleRate * channels * (bitsPerSample/8) / EmuEngine.getFrameRate());
        return bytesPerFrame;
    };

    // when out of focus, force mute
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (mInterface == null)
            return;

        // Every kind of focus loss mutes, while mAudioVolume keeps the chosen level for the later
        // gain callback to restore.
        if ((focusChange == AudioManager.AUDIOFOCUS_LOSS) ||
                (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) ||
                (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)) {
            // mute
            mInterface.setVolume(0);
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            mInterface.setVolume(mAudioVolume);
        }
    }

    public synchronized void init(Context context) {
        mWaitNanoTime = 0;

        // Preferences load first because the enable flag, the backend choice and the buffer count
        // all depend on them.
        loadPreferences(context);

        // Channels and rate are read before the enable check, so getSampleRate and
        // getSamplesPerFrame stay valid even with sound off.
        mChannels = EmuEngine.getSoundChannels();
        mSampleRate = EmuEngine.getSoundSampleRate();

        // With sound disabled mInterface stays null, so every wrapper below does nothing and
        // isAvailable returns false.
        if (!mEnable) {
            EmuEngine.setSoundEnabled(false);
            return;
        }

        EmuEngine.setSoundEnabled(true);

        mBufferSize = EmuEngine.getSoundBufferLength();
        mBufferSizePerFrame = getSoundBufferSizePerFrame(mSampleRate, mChannels, 16);
        // Returns with engine sound already enabled but with no backend built.
        if (mBufferSize == -1) {
            return;
        }

        if(mAudioLowLatency)
            mInterface = new EmuAudioNative();
        else
            mInterface = new EmuAudioTrack();        

        // Backend failures are not reported here; isAvailable shows whether init succeeded.
        mInterface.init();

        AudioEngine.audioStretchOpen(mChannels, mSampleRate);
        float stretch = 1.0f;
        if(mSpeed < 1.0f) { // slowmo
            stretch = 1.0f/mSpeed;
        }
        // Sets the stretch from any speed set before init, with the same 1/speed rule as the
        // backends.
        AudioEngine.audioStretchSetStretch(stretch);

        // 포커스를 얻지 못하면 음소거
        int focus = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mInterface.setVolume(mAudioVolume);
        } 
        else if (focus == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            mInterface.setVolume(0);
        }
        else if(focus == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
            // A delayed grant also starts muted; a later AUDIOFOCUS_GAIN callback restores
            // mAudioVolume.
            mInterface.setVolume(0);
        }
    }

    public synchronized void uninit() {
        AudioEngine.audioStretchClose();

        // Runs even if init returned early, so engine sound always ends up off.
        EmuEngine.setSoundEnabled(false); //기본은 항상 비활성화.

        if (mInterface != null)
            mInterface.uninit();

        mAudioManager.abandonAudioFocus(this);

        // Clearing the backend turns every later wrapper call into a no-op until the next init.
        mInterface = null;

        mWaitNanoTime = 0;

        mTotalBufferSize = 0;        
    }

    public synchronized void reset() {
        if (mInterface != null) {
            mInterface.reset();
        }

        // Resyncs the AudioTrack counter after the flush; the native backend has nothing to
        // resync.
        resetBufferingSamples();
    }

    public synchronized void pause() {
        if (mInterface != null)
            mInterface.pause();
    }

    public synchronized void resume() {
        if (mInterface != null)
            mInterface.resume();
    }

    public boolean isAvailable() {
        if (mInterface == null)
            return false;

        // Requires both the preference and a backend whose init succeeded.
        return (mEnable && mInterface.isAvailable());
    }

    public byte[] getBuffer() {
        if (mInterface == null)
            return null;

        return mInterface.getBuffer();
    }

    public ByteBuffer getNativeBuffer() {
        if (mInterface == null)
            return null;

        return mInterface.getNativeBuffer();
    }

    public int getBufferLen() {
        // Sample frames per engine buffer, or -1 when the engine reported none.
        return mBufferSize;
    }

    public void loadPreferences(Context context) {
        mEnable = PreferencesMan.getBoolean(context, PREF_AUDIO_ENABLE, AUDIO_DEF_ENABLE);
        mAudioVolume = PreferencesMan.getInt(context, PREF_AUDIO_VOLUME, AUDIO_DEF_VOLUME);
        mAudioLowLatency = PreferencesMan.getBoolean(context, PREF_AUDIO_LOWLATENCY, AUDIO_DEF_LOWLATENCY);
        // These values only take effect at the next init, which rebuilds the backend.
        mAudioBufferCount = (mAudioLowLatency)?(AUDIO_DEF_BUFF_COUNT_NATIVE):(AUDIO_DEF_BUFF_COUNT_TRACK);
    }

    public static void setDefaultPreferences(Context context) {
        PreferencesMan.setDefBoolean(context, PREF_AUDIO_ENABLE, AUDIO_DEF_ENABLE);
        PreferencesMan.setDefInt(context, PREF_AUDIO_VOLUME, AUDIO_DEF_VOLUME);
        PreferencesMan.setDefBoolean(context, PREF_AUDIO_LOWLATENCY, AUDIO_DEF_LOWLATENCY);
    }

    /**
     * Synchronized with init and uninit so a backend is not released while a frame is being sent.
     */
    public synchronized void write() {
        if (mInterface != null) {
            mInterface.write();
        }
    }

    public int getBufferingSamples() {
        if (mInterface == null)
            return 0;

        return mInterface.getBufferingSamples();
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public void resetBufferingSamples() {
        if (mInterface != null) {
            mInterface.resetBufferingSamples();
        }
    }

    public long getSamplesPerFrame() {
        // Example: 48000 Hz at 60 fps gives 800 sample frames per video frame.
        return (long)(mSampleRate / EmuEngine.getFrameRate());
    }

    // 누적된 write 대기 시간을 반환하고 초기화
    public long getWaitNanoTime() {
        long out = mWaitNanoTime;
        mWaitNanoTime = 0;
        return out;
    }

    public void setSpeed(float speed) {
        // Stored even with no backend, so the next init picks it up; an active backend applies it
        // and flushes at once.
        mSpeed = speed;

        if(mInterface != null)
            mInterface.setSpeed();
    }
}
