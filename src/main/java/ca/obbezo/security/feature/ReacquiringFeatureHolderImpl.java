/*
 * Holds one feature grant from a FeatureService and works to regain it whenever it is lost.
 * acquire authorizes the feature under lock and registers a revoke listener. A refused
 * authorization, a service error or a revoke clears the grant and starts the FeaturePoller, whose
 * task calls acquire again until it succeeds. Change listeners start a scheduled check of the
 * service's active package id; when the id differs from the one seen at the last acquire, the
 * grant is released, the poller restarted and every listener told. release stops both background
 * mechanisms and hands the grant back.
 */
package ca.obbezo.security.feature;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public final class ReacquiringFeatureHolderImpl implements ReacquiringFeatureHolder {
  private final FeatureService service;
  private final String featureId;
  /**
   * Taken by acquire, onLost, release and the package-check task around changes to the grant and
   * the recorded package id.
   */
  private final Object lock;
  private FeaturePoller poller;
  /**
   * Non-null exactly while a grant is held; hasFeature, getFeatureParam and getExpiryDate all test
   * it.
   */
  private FeatureService.AuthorizedFeature authorizedFeature;
  /**
   * Set only when the latest authorization reported a failure, and cleared at the start of each
   * acquire attempt.
   */
  private FeatureService.AuthorizationFailure authorizationFailure;
  /**
   * Package id recorded at the last acquire, which the package-check task compares with the
   * service's current id.
   */
  private String activePackageId;
  private final List<ReacquiringMultipleFeatureHolder.FeatureChangeListener> listeners;
  /**
   * Shut down by release and replaced by a new executor in acquire when listeners are still
   * registered.
   */
  private ScheduledExecutorService executor;

  /**
   * reacquirePeriodSeconds goes to FeaturePoller.setPeriod in milliseconds; null keeps the poller's
   * default period.
   */
  public ReacquiringFeatureHolderImpl(FeatureService service, String featureId, Integer reacquirePeriodSeconds) {
    this.lock = new Object();
    this.activePackageId = null;
    this.listeners = new CopyOnWriteArrayList<>();
    this.executor = Executors.newSingleThreadScheduledExecutor();
    Preconditions.checkNotNull(service);
    this.service = service;
    this.featureId = featureId;
    // The poller keeps a reference back to this holder so its task can call acquire.
    this.poller = new FeaturePoller(this);
    if (reacquirePeriodSeconds != null) {
      this.poller.setPeriod(reacquirePeriodSeconds * 1000);
    }

  }

  public final void acquire() throws FeatureService.FeatureServiceException, FeatureNotAvailableException {
    synchronized (this.lock) {
      try {
        // An existing grant makes acquire a no-op, so poller ticks and repeated calls never
        // authorize twice.
        if (this.authorizedFeature != null) {
          return;
        }
        
        this.authorizationFailure = null;
        FeatureService.AuthorizeFeaturesResult result = this.service.authorizeFeatures(ImmutableSet.of(this.featureId));
        // The package id is recorded even when authorization is refused, so the package check
        // compares against the state at this attempt.
        this.activePackageId = this.service.getActivePackageId();
        if (!result.isAllAuthorized()) {
          // Only the first failure is kept; onLost starts the poller before the exception reaches
          // the caller.
          this.authorizationFailure = result.getFailures().iterator().next();
          this.onLost();
          throw new FeatureNotAvailableException(this.featureId + i.a_4("IGlzIG5vdCBhdmFpbGFibGUu"), null);
        }

        this.authorizedFeature = result.getAuthorizedFeatures().iterator().next();
        // On revoke the listener marks any recorded failure as revoked, clears the grant and
        // restarts polling.
        this.authorizedFeature.addRevokeListener(new FeatureService.RevokeListener() {
          public final void featureRevoked(FeatureService.AuthorizedFeature authorizedFeature) {
            // A grant already handed back is no longer this holder's.
            if (authorizedFeature != ReacquiringFeatureHolderImpl.this.authorizedFeature) {
              return;
            }
            if (ReacquiringFeatureHolderImpl.this.authorizationFailure != null) {
              ReacquiringFeatureHolderImpl.this.authorizationFailure.setRevoked(true);
            }

            ReacquiringFeatureHolderImpl.this.onLost();
          }
        });
        // A release stopped the package watch; the listeners are registered again to restart it.
        if (this.executor.isShutdown() && !this.listeners.isEmpty()) {
          this.executor = Executors.newSingleThreadScheduledExecutor();
          // Copying and then clearing makes addFeatureChangeListener treat the first listener as
          // new, so it schedules the package check on the fresh executor while the rest are simply
          // added back.
          final List<ReacquiringMultipleFeatureHolder.FeatureChangeListener> registered = new ArrayList<>(this.listeners);
          this.listeners.clear();
          for (ReacquiringMultipleFeatureHolder.FeatureChangeListener listener : registered) {
            this.addFeatureChangeListener(listener);
          }
        }
      } catch (FeatureService.FeatureServiceException e) {
        // A service error also counts as losing the grant: it is cleared and the poller started
        // before the exception is rethrown.
        this.onLost();
        throw e;
      }

    }
  }

  /**
   * The poller's start returns early when it is already RUNNING, so repeated losses leave a single
   * poll loop.
   */
  private void onLost() {
    synchronized (this.lock) {
      this.authorizedFeature = null;
      this.poller.start();
    }
  }

  public final String getFeatureId() {
    return this.featureId;
  }

  public final boolean hasFeature() {
    return this.authorizedFeature != null;
  }

  /**
   * Stops the poller and the package check, then in the finally block hands the grant back even if
   * stopping threw. The grant is cleared only after releaseFeatures returns, so a failing release
   * leaves it set and the exception propagates.
   */
  public final void release() throws FeatureService.FeatureServiceException {
    synchronized (this.lock) {
      try {
        this.poller.shutdown();
        if (this.executor != null) {
          // shutdownNow marks the executor as shut down, which acquire checks to decide whether to
          // restart the package watch.
          this.executor.shutdownNow();
        }
      } finally {
        if (this.authorizedFeature != null) {
          this.service.releaseFeatures(ImmutableSet.of(this.authorizedFeature));
          this.authorizedFeature = null;
        }

      }

    }
  }

  public final <T> T getFeatureParam(String featureId, Class<T> type, T defaultValue) {
    // Without a grant the default is returned; otherwise the grant's parameter is converted, and a
    // null parameter also yields the default.
    return !this.hasFeature() ? defaultValue : FeaturePoller.convertParam(type, defaultValue, this.authorizedFeature.getFeatureParameter());
  }

  public final Date getExpiryDate(String featureId) {
    return !this.hasFeature() ? null : this.authorizedFeature.getExpiryDate();
  }

  /**
   * Behaves like release but discards any FeatureServiceException.
   */
  public final void releaseQuietly() {
    try {
      this.release();
    } catch (FeatureService.FeatureServiceException e) {
    }

  }

  public final FeatureService.AuthorizationFailure getAuthorizationFailure() {
    return this.authorizationFailure;
  }

  /**
   * Duplicate listeners are ignored. Only the first listener starts the package check, which runs
   * at once and then every 10 s; after a release it starts with the next acquired grant.
   */
  public final void addFeatureChangeListener(ReacquiringMultipleFeatureHolder.FeatureChangeListener listener) {
    if (this.listeners.contains(listener)) {
      return;
    }
    this.listeners.add(listener);
    if (this.listeners.size() == 1 && !this.executor.isShutdown()) {
      // A fixed delay counts the 10 s from the end of each run, so a slow service call cannot
      // overlap the next run.
      this.executor.scheduleWithFixedDelay(new Runnable() {
        public final void run() {
          String currentActivePackageId;
          try {
            currentActivePackageId = ReacquiringFeatureHolderImpl.this.service.getActivePackageId();
          } catch (FeatureService.FeatureServiceException e) {
            // An unreachable service skips this round and leaves the grant alone.
            return;
          }

          if (!StringUtils.equals(ReacquiringFeatureHolderImpl.this.activePackageId, currentActivePackageId)) {
            // the active package changed: drop the current authorization and let the poller reacquire it
            synchronized (ReacquiringFeatureHolderImpl.this.lock) {
              try {
                // With the recorded id cleared, each later check still sees a change until the
                // next successful acquire records the new id.
                ReacquiringFeatureHolderImpl.this.activePackageId = null;
                if (ReacquiringFeatureHolderImpl.this.authorizedFeature != null) {
                  ReacquiringFeatureHolderImpl.this.service.releaseFeatures(ImmutableSet.of(ReacquiringFeatureHolderImpl.this.authorizedFeature));
                }

                ReacquiringFeatureHolderImpl.this.authorizedFeature = null;
                // Calling shutdown and then start forces a fresh timer even when the poller was
                // already running, which restarts its 5000 ms initial delay.
                ReacquiringFeatureHolderImpl.this.poller.shutdown();
                ReacquiringFeatureHolderImpl.this.poller.start();
              } catch (FeatureService.FeatureServiceException e) {
              }
            }

            if (ReacquiringFeatureHolderImpl.this.listeners != null) {
              for (ReacquiringMultipleFeatureHolder.FeatureChangeListener listener : ReacquiringFeatureHolderImpl.this.listeners) {
                // Listeners get the new id outside the lock, and they are told even when the
                // release above failed.
                listener.featureChanged(currentActivePackageId);
              }
            }
          }

        }
      }, 0L, 10L, TimeUnit.SECONDS);
    }

  }

  /**
   * Prefers the service's live package id; only when that call fails does it fall back to the
   * grant's own id, or to null without a grant.
   */
  public final String getLicensePackageId() {
    try {
      return this.service.getActivePackageId();
    } catch (FeatureService.FeatureServiceException e) {
      return this.authorizedFeature != null ? this.authorizedFeature.getLicensePackageId() : null;
    }
  }

}
