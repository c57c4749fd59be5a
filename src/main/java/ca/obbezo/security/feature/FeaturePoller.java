/*
 * Runs a timer that retries acquiring the feature of a ReacquiringFeatureHolderImpl until it
 * succeeds. start and stop switch between IDLE and RUNNING and return early when already in the
 * target state. Each start builds a new Timer that runs HolderPollTask after initialDelay and then
 * every period. lastFailureMillis is shared with that task to throttle its failure logging.
 */
package ca.obbezo.security.feature;

import java.beans.ConstructorProperties;
import java.util.Timer;

public final class FeaturePoller {
  final ReacquiringFeatureHolderImpl holder;
  private Timer timer;
  private TimerState state;
  private int initialDelay;
  private int period;
  Long lastFailureMillis;

  public final void start() {
    synchronized (this.state) {
      if (TimerState.RUNNING.equals(this.state)) {
        return;
      }
      this.timer = new Timer();
      this.timer.scheduleAtFixedRate(new HolderPollTask(this), this.initialDelay, this.period);
      this.state = TimerState.RUNNING;
    }
  }

  final void stop() {
    synchronized (this.state) {
      if (TimerState.IDLE.equals(this.state)) {
        return;
      }
      if (timer != null) {
        // A cancelled Timer cannot be scheduled again, which is why start always creates a fresh
        // one.
        this.timer.cancel();
      }
      this.state = TimerState.IDLE;
    }
  }

  /**
   * A null parameter yields defaultValue, String types get the text as is, and Integer types parse
   * it, so "42" gives 42 while "4x" throws NumberFormatException. Any other type throws
   * RuntimeException.
   */
  static <T> T convertParam(Class<T> type, T defaultValue, String featureParam) {
    T result;
    if (featureParam == null) {
      result = defaultValue;
    } else if (String.class.isAssignableFrom(type)) {
      result = (T) featureParam;
    } else if (Integer.class.isAssignableFrom(type)) {
      result = (T) new Integer(featureParam);
    } else {
      throw new RuntimeException(i.a_4("VW5zdXBwb3J0ZWQgZmVhdHVyZSBwYXJhbWV0ZXIgZGF0YSB0eXBlIA==") + type);
    }

    return result;
  }

  public final void shutdown() {
    this.stop();
  }

  @ConstructorProperties({"holder"})
  public FeaturePoller(ReacquiringFeatureHolderImpl holder) {
    this.state = TimerState.IDLE;
    this.initialDelay = 5000;
    this.period = 60000;
    this.holder = holder;
  }

  public final void setPeriod(int period) {
    this.period = period;
  }
}
