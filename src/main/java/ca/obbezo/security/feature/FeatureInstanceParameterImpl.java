/*
 * Keeps a typed, locally cached copy of one feature's instance parameter and refreshes it from the
 * feature service on a daemon timer. start schedules refresh to run at once and then every
 * refreshPeriod. Each refresh authorizes the single feature, converts its instance parameter
 * through FeaturePoller.convertParam, swaps the cached value if it differs, and releases the
 * grant. get only reads the cache, so callers see the constructor's default until the first
 * successful refresh.
 */
package ca.obbezo.security.feature;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

public final class FeatureInstanceParameterImpl<T> implements FeatureInstanceParameter<T> {
  private final FeatureService service;
  private final String featureId;
  private final T defaultValue;
  private final Class<T> type;
  private volatile Timer timer;
  /**
   * Starts as defaultValue and is written only by refresh on the timer thread, while get may read
   * it from any thread.
   */
  private final AtomicReference<T> value;
  // refresh interval in milliseconds
  private long refreshPeriod = 60000L;

  public FeatureInstanceParameterImpl(FeatureService service, String featureId, T defaultValue, Class<T> type) {
    this.service = service;
    this.featureId = featureId;
    this.defaultValue = defaultValue;
    this.type = type;
    this.value = new AtomicReference<>(defaultValue);
  }

  public final void start() {
    // The true flag makes the timer thread a daemon, so it does not keep the JVM running.
    this.timer = new Timer(this.featureId + "-instance-param", true);
    this.timer.scheduleAtFixedRate(new TimerTask() {
      public final void run() {
        FeatureInstanceParameterImpl.this.refresh();
      }
    }, 0L, this.refreshPeriod);
  }

  public final void refresh() {
    try {
      FeatureService.AuthorizeFeaturesResult result = this.service.authorizeFeatures(ImmutableSet.of(this.featureId));
      // Any count other than one, including zero, is logged as not authorized and leaves the
      // cached value unchanged.
      if (result.getAuthorizedFeatures().size() == 1) {
        FeatureService.AuthorizedFeature authorizedFeature = result.getAuthorizedFeatures().iterator().next();
        String featureInstanceParameter = authorizedFeature.getFeatureInstanceParameter();
        // A null parameter converts to defaultValue, so a cleared parameter brings the default
        // back.
        T convertedValue = FeaturePoller.convertParam(this.type, this.defaultValue, featureInstanceParameter);
        final T currentValue = this.value.get();
        if (!Objects.equal(convertedValue, currentValue)) {
          System.out.println("Changing " + this.featureId + " from " + currentValue + " to " + convertedValue);
          this.value.set(convertedValue);
        }

        // The grant is handed back right after reading, so the feature is held only for the length
        // of the refresh.
        this.service.releaseFeatures(ImmutableSet.of(authorizedFeature));
      } else {
        System.out.println(this.featureId + " not authorized.");
      }

    } catch (FeatureService.FeatureServiceException e) {
      // A service failure keeps whatever value was cached last.
      System.out.println("Could not get feature " + this.featureId);
    }
  }

  public final T get() {
    return this.value.get();
  }
}
