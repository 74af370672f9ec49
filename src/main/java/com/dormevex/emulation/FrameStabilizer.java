package com.dormevex.emulation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dormevex.emu.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.utils.PreferencesMan;

/**
 * Performing adjustments required for comfortable emulation.<br>
 *
 *  - Consideration of whether or not to draw the frame.<br>
 *  - Get speed.<br>
 *  - Consideration that the audio buffer underrun does not occur.<br>
 *  - Sleep as needed.<br>
 */
public class FrameStabilizer {

  /*
   * Settings
   */
  public static final int PREF_FRAMESKIP = R.string.pref_key_graphics_frame_skip;
  public static final int FRAME_SKIP_AUTO = -1;
  public static final int FRAME_SKIP_AUTO_LOW = -2;
  public static final int DEF_FRAMESKIP = FRAME_SKIP_AUTO;

  /*
   * Parameters for calculating Frame Skip
   */
  //FrameSkip Table
  private final static boolean[][] FRAMESKIP_TABLE = {
          {true,  false, false, false, false, false}, // 10fps: Maximum number of Frame Skips
          {true,  false, false, true,  false, false}, // 20fps
          {true,  false, true,  false, true,  false}, // 30fps
          {true,  true,  false, true,  true,  false}, // 40fps
          {true,  true,  true,  true,  true,  false}, // 50fps
          {true,  true,  true,  true,  true,  true }, // 60fps: Plays all frames
  };
  private static final int FRAME_SKIP_TABLE_LEN = 6;
  private static final int TABLE_INDEX_10FPS = 0;
  private static final int TABLE_INDEX_20FPS = 1;
  private static final int TABLE_INDEX_30FPS = 2;
  private static final int TABLE_INDEX_40FPS = 3;
  private static final int TABLE_INDEX_50FPS = 4;
  private static final int TABLE_INDEX_60FPS = 5;

  /**
   * Measurement time history (number of samples)
   * The average value is used in case of occasional lag.
   */
  private static final int MAX_TIMEHISTORY = 6;

  /**
   * Tolerance value added to the per-frame time limit
   * when choosing a frame skip table.
   */
  private static final long	ERROR_RANGE = 1000000;    ///< 1ms (nanoseconds)

  private static final long NS_PER_SEC = 1000000000;
  private static final long NS_PER_MS = 1000000;

  /*
   * Audio
   */
  private EmuAudio mAudio = null;

  /*
   * Time History
   */
  private long mFrameStartTime = 0;
  private long mNanosPerFrame = 0;

  //speed settings
  private float mSpeed = 1f;
  private int mSpeedSkipCount = 0;

  //draw frame
  private boolean mDrawFrame = false;

  /*
   * FPS View
   */
  private TextView mFpsView = null;
  private FrameLayout mParentFrame;
  private long mFpsTime = 0;
  private int mFpsDrawCount = 0;
  private int mFpsSkipCount = 0;
  private boolean mDebugEnabled = false;
  private String mFpsText = "";
  private Handler mHandler = null;

  /*
   * Settings
   */
  private int mFrameSkip = FRAME_SKIP_AUTO;

  /*
   * Other controls
   */
  private boolean mCheckAudioUnderrun = true;
  private boolean mAudioUnderrun = false;
  private int mContinuousSkipCount = 0;

  /*
   * Control for Frame Skip
   */
  private boolean[] mCurrentFrameSkipTable = null;
  private long[] mTimeHistoryDraw = new long[MAX_TIMEHISTORY];
  private int mTimeCurrentDraw = 0;
  private long[] mTimeHistoryNoDraw = new long[MAX_TIMEHISTORY];
  private int mTimeCurrentNoDraw = 0;
  private long[] mTimeHistoryEmu = new long[MAX_TIMEHISTORY];
  private int mTimeCurrentEmu = 0;
  private int mFrameSkipIndex = 0;

  /**
   * Constructor
   */
  public FrameStabilizer(Context context, FrameLayout parentFrame) {
    mParentFrame = parentFrame;

    //FPS view
    mFpsView = new TextView(context);
    mFpsView.setTextColor(0xffff00ff);

    mHandler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg)
      {
        mFpsView.setText(mFpsText);
      }
    };
  }

  private void initFpsView() {
    if (mFpsView != null && mHandler != null && mDebugEnabled) {
      mParentFrame.removeView(mFpsView);

      FrameLayout.LayoutParams layoutParams
              = new FrameLayout.LayoutParams(
              mParentFrame.getWidth(),
              FrameLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
      layoutParams.leftMargin = 0;
      layoutParams.topMargin = 0;

      mParentFrame.addView(mFpsView, layoutParams);

      mFpsTime = getNanoTime();
      mFpsDrawCount = 0;
      mFpsSkipCount = 0;
    }
  }

  private String printFloat(Float interval) {
    return String.format("%.2f", interval);
  }

  private String printNanoTime(long delta) {
    return printFloat(((float)delta / NS_PER_SEC)* 1000);
  }

  private void updateFpsView(long delta) {
    if (mFpsView != null && mHandler != null && mDebugEnabled) {
      if (mDrawFrame) {
        mFpsDrawCount++;
      } else {
        mFpsSkipCount++;
      }

      long currentTime = getNanoTime();

      if (mFpsTime + NS_PER_SEC  <= currentTime) {
        mFpsText = "FPS: " + printFloat((float) mFpsDrawCount
                / (currentTime - mFpsTime) * NS_PER_SEC) + " (Draw: " + mFpsDrawCount + " / Skip: " + mFpsSkipCount + ")";
        mFpsText += "\nAudio: " + (int)((float)mAudio.getBufferingSamples()/mAudio.getSampleRate()*1000)
                + " ms (" + printFloat((float)mAudio.getBufferingSamples()/mAudio.getSamplesPerFrame()) +" frames)";
        mFpsText += "\nAvgTime: " + printNanoTime(getAvgTimeHistory(mTimeHistoryDraw)) + " ms";
        mFpsText += "\nCoreTime: " + printNanoTime(getAvgTimeHistory(mTimeHistoryEmu)) + " ms";

        mFpsView.postInvalidate();
        mHandler.sendEmptyMessage(0);

        mFpsDrawCount = 0;
        mFpsSkipCount = 0;
        mFpsTime = currentTime;
      }
    }
  }

  /**
   * Called when layout has been updated.
   */
  public void updateLayout() {
    initFpsView();
  }

  /**
   * Initialization process.<br>
   * Load settings and set initial values ​​to the controls.
   * @param context
   * @param audio Audio objects required for synchronization
   */
  public void init(Context context, EmuAudio audio) {
    loadPreferences(context);
    mAudio = audio;
    mNanosPerFrame = getNanosPerFrame();
    mDebugEnabled = PreferencesMan.isDebugEnabled(context);
    reset();
    initFpsView();
  }

  /**
   * Terminated processing
   */
  public void uninit() {
    if (mFpsView != null) {
      mParentFrame.removeView(mFpsView);
    }
  }

  /**
   * Reset the controls.
   */
  public void reset() {
    switch (mFrameSkip) {
      default:
      case FRAME_SKIP_AUTO:
        mCurrentFrameSkipTable = FRAMESKIP_TABLE[TABLE_INDEX_10FPS];
        break;
      case 0:
        mCurrentFrameSkipTable = FRAMESKIP_TABLE[TABLE_INDEX_60FPS];
        break;
      case 1:
        mCurrentFrameSkipTable = FRAMESKIP_TABLE[TABLE_INDEX_30FPS];
        break;
      case 2:
        mCurrentFrameSkipTable = FRAMESKIP_TABLE[TABLE_INDEX_20FPS];
        break;
      case 3:
        mCurrentFrameSkipTable = FRAMESKIP_TABLE[TABLE_INDEX_10FPS];
        break;
    }

    mTimeCurrentDraw = 0;
    mTimeCurrentNoDraw = 0;
    for (int i=0; i < MAX_TIMEHISTORY; i++) {
      mTimeHistoryDraw[i] = mNanosPerFrame * 2;
      mTimeHistoryNoDraw[i] = mNanosPerFrame;
    }

    mFrameSkipIndex = 0;

    //Other controls
    mContinuousSkipCount = 0;
    mAudioUnderrun = false;
  }

  /**
   * Accept change function of the speed.
   * @param mul
   */
  public void setSpeed(float mul) {
    mSpeed = mul;
    mSpeedSkipCount = 0;

    if (mAudio != null) {
      mAudio.setSpeed(mul);
    }
    reset();
  }

  /**
   * Get the speed magnification.
   * @return
   */
  public float getSpeed() {
    return mSpeed;
  }

  /**
   * This function should be called when the frame generation process starts.
   */
  public void notifyStartFrame() {
    //manage the search speed
    if (mSpeed > 1) {
      //fast-forward mode
      if (mSpeedSkipCount == 0) {
        mFrameStartTime = getNanoTime();
      }
      mSpeedSkipCount = (mSpeedSkipCount + 1) % (int)mSpeed;
    } else {
      mSpeedSkipCount = 0;
      mFrameStartTime = getNanoTime();
    }

    //Check whether the frame drawing
    mDrawFrame = mCurrentFrameSkipTable[mFrameSkipIndex] && mSpeedSkipCount == 0 && !mAudioUnderrun;
  }

  /**
   * Return whether the frame drawing.
   *
   * @return
   */
  public boolean shouldDrawFrame() {
    return mDrawFrame;
  }

  /**
   * Return whether audio playback is allowed.<br>
   * @return
   */
  public boolean shouldWriteAudio() {
    return mSpeedSkipCount == 0;
  }

  /**
   * Receives the measured performance of the emulator core.<br>
   * @param time
   */
  public void setEmulationTime(long time) {
    mTimeHistoryEmu[mTimeCurrentEmu] = time;
    mTimeCurrentEmu = (mTimeCurrentEmu + 1) % MAX_TIMEHISTORY;
  }

  /**
   * This function should be called at the end of frame.<br>
   */
  public void notifyEndFrame(int frameFlag) {
    if (mSpeedSkipCount != 0) {
      return;
    }

    long processTime = getNanoTime() - mFrameStartTime;
    if (mAudio.isAvailable()) {
      processTime -= mAudio.getWaitNanoTime();
    }

    //the frame was drawn
    if ((frameFlag & EmuEngine.EMU_FRAME_UPDATE_GRAPHIC) == EmuEngine.EMU_FRAME_UPDATE_GRAPHIC) {
      mContinuousSkipCount = 0;
      mTimeHistoryDraw[mTimeCurrentDraw] = processTime;
      mTimeCurrentDraw = (mTimeCurrentDraw + 1) % MAX_TIMEHISTORY;
    } else {
      mContinuousSkipCount++;
      mTimeHistoryNoDraw[mTimeCurrentNoDraw] = processTime;
      mTimeCurrentNoDraw = (mTimeCurrentNoDraw + 1) % MAX_TIMEHISTORY;
    }

    mAudioUnderrun = false;

    //FPS
    updateFpsView(processTime);

    if (mFrameSkip >= 0) {
      //Fixed Frame Skip
      if (!mAudio.isAvailable()) {
        long sleepTime = calcNanosPerFrame() - processTime;
        if (sleepTime > 0) {
          sleep(sleepTime);
        }
      }
      mFrameSkipIndex = (mFrameSkipIndex + 1) % FRAME_SKIP_TABLE_LEN;
    } else {
      //auto Frame Skip
      if (mAudio.isAvailable()) {
        calcAutoFrameSkipWithAudio(processTime);
      } else {
        calcAutoFrameSkipNoAudio(processTime);
      }
    }
  }

  /**
   * Calculates the number of Nanosecond per frame considering the magnification.
   */
  private long calcNanosPerFrame() {
    if (mSpeed < 1) {
      return (long) (mNanosPerFrame / mSpeed);
    }
    return mNanosPerFrame;
  }

  private long getAvgTimeHistory(long array[]) {
    long avg = 0;
    for (int i = 0; i < array.length; i++) {
      avg += array[i];
    }
    return avg/array.length;
  }

  /**
   * processing:
   * Calculate the theoretical cumulative process time from the frame skip information
   * and individual processing time information
   */
  long getFrameSkipTime(boolean[] table, long drawFrameTime, long noDrawFrameTime) {
    long processTime = 0;
    for (int i=0; i < table.length; i++) {
      if (table[i]) {
        processTime += drawFrameTime; //If the drawing
      } else {
        processTime += noDrawFrameTime; //If the non-drawing
      }
    }
    return processTime;
  }

  /**
   * Automatic calculation of the frame-skip.<br>
   */
  void calcAutoFrameSkip() {
    mFrameSkipIndex++;
    if (mFrameSkipIndex >= FRAME_SKIP_TABLE_LEN) {
      //Calculated every six frames
      long tableNoSkipTime = getAvgTimeHistory(mTimeHistoryDraw); //Measurement time resulting FullDraw
      long tableSkipTime = getAvgTimeHistory(mTimeHistoryNoDraw); //Measurement time resulting FullSkip

      int limit = (mFrameSkip == FRAME_SKIP_AUTO_LOW) ?
              TABLE_INDEX_30FPS : TABLE_INDEX_60FPS;

      /*
       * Verification from top table.
       * If the predicted value is shorter than the time limit, the table was adopted.
       */
      mCurrentFrameSkipTable = FRAMESKIP_TABLE[TABLE_INDEX_10FPS];
      for (int i = limit; i > 0; i--) {
        long avgTime = getFrameSkipTime(FRAMESKIP_TABLE[i],
                tableNoSkipTime, tableSkipTime);
        if (avgTime < (calcNanosPerFrame() + ERROR_RANGE) * FRAME_SKIP_TABLE_LEN) {
          mCurrentFrameSkipTable = FRAMESKIP_TABLE[i];
          break;
        }
      }
      mFrameSkipIndex = 0;
    }
  }

  /**
   * Calculates the automatic frame skip in case based on Audio synchronization.<br>
   */
  void calcAutoFrameSkipWithAudio(long processTime) {
    calcAutoFrameSkip();

    //Prevent audio underrun
    if (mSpeed == 1 && mCheckAudioUnderrun) {
      if (mAudio.getBufferingSamples() / mAudio.getSamplesPerFrame() < 1
              && mContinuousSkipCount < 3) {
        mAudioUnderrun = true;
      }
    }

    //if the buffered sample count went negative, we reset it.
    if (mAudio.getBufferingSamples() < 0) {
      mAudio.resetBufferingSamples();
    }
  }

  /**
   * Calculates the automatic frame skip in case no audio synchronization.<br>
   */
  void calcAutoFrameSkipNoAudio(long processTime) {
    calcAutoFrameSkip();

    //Sleep until one frame elapsed.
    long sleepTime = calcNanosPerFrame() - processTime;
    if (sleepTime > 0) {
      sleep(sleepTime);
    }
  }

  public void sleep(long nanosec) {
    try {
      Thread.sleep(nanosec / NS_PER_MS);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Determines the length of a frame (ns).
   */
  public long getNanosPerFrame() {
    return (long)((float) NS_PER_SEC / EmuEngine.getFrameRate());
  }

  private long getNanoTime() {
    return System.nanoTime();
  }

  public void loadPreferences(Context context) {
    mFrameSkip = PreferencesMan.getInt(context, PREF_FRAMESKIP, DEF_FRAMESKIP);
  }

  public static void setDefaultPreferences(Context context) {
    PreferencesMan.setDefInt(context, PREF_FRAMESKIP, DEF_FRAMESKIP);
  }

  public int min(int a, int b) {
    return (a < b) ? a : b;
  }

  public int max(int a, int b) {
    return (a > b) ? a : b;
  }

}
