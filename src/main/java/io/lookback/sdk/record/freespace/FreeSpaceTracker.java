/*
 * Watches free storage on the data partition during a recording and force-stops the recorder when
 * it falls below 100 MB. A background thread checks free space every 3 seconds. When space is low,
 * it logs and posts forceStop to the handler, so the stop runs on the thread the handler was bound
 * to at construction. This thread posts again on every check while space stays low. stop() only
 * clears the volatile flag, so the thread exits after its current sleep.
 */
package io.lookback.sdk.record.freespace;

import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import io.lookback.sdk.record.RecordingRecorder;
import io.lookback.sdk.record.base.Component;
import io.lookback.sdk.record.trace.Trace;

public class FreeSpaceTracker implements Component {

  private static final int TIME_BETWEEN_CHECKS_IN_MILLIS = 3000;
  private static final long FREE_SPACE_LIMIT = 100L * 1024 * 1024; // 100 MB limit
  /**
   * Three times the stop limit, i.e. 314,572,800 bytes (300 MB); it is not read inside this class.
   */
  public static final long MINIMAL_FREE_SPACE_TO_START_RECORDING = 3 * FREE_SPACE_LIMIT;

  final RecordingRecorder recorder;
  final Trace trace;
  final Handler handler;
  /**
   * Polled by the tracker thread; set to false to let the thread exit.
   */
  volatile boolean keepRuning;

  private FreeSpaceTracker(RecordingRecorder recorder, Trace trace) {
    this.recorder = recorder;
    this.trace = trace;
    // new Handler() binds to the constructing thread's Looper, so startFreeSpaceTracker must run
    // on a thread that has one; forceStop is later executed there.
    this.handler = new Handler();
    keepRuning = true;
  }


  final long getAvailableSpace() {
    // Available bytes = available blocks × block size, e.g. 25,600 × 4096 = 104,857,600, exactly
    // the limit, which the strict check below does not treat as low.
    StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
    long blockSize = stat.getBlockSizeLong();
    return stat.getAvailableBlocksLong() * blockSize;
  }

  public static FreeSpaceTracker startFreeSpaceTracker(final RecordingRecorder recorder,
                                                       final Trace trace) {
    FreeSpaceTracker freeSpaceTracker = new FreeSpaceTracker(recorder, trace);
    freeSpaceTracker.startThread();
    return freeSpaceTracker;
  }

  public void startThread() {

    new Thread(new Runnable() {
      @Override
      public void run() {
        while (keepRuning) {
          long freeSpace = getAvailableSpace();
          if (freeSpace < FREE_SPACE_LIMIT) {
            trace.i("Stopping recording due to low free space on device = " + freeSpace);
            handler.post(new Runnable() {
              @Override
              public void run() {
                recorder.forceStop("Storage space is too low to continue recording.");
              }
            });
          }
          // An interrupt is swallowed and the loop goes on; only keepRuning ends it.
          try {
            Thread.sleep(TIME_BETWEEN_CHECKS_IN_MILLIS);
          } catch (InterruptedException e) {
          }
        }
      }
    }).start();
  }

  @Override
  public void stop() {
    keepRuning = false;
  }

}
