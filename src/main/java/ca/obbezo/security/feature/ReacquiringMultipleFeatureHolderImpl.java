/*
 * Groups one ReacquiringFeatureHolder per feature id and routes per-feature calls to the matching
 * holder. The holders are built once in the constructor by a factory and never change afterwards.
 * Queries for an id with no holder return the caller's default or null. acquire and the release
 * methods loop over every holder and log service errors per holder instead of throwing, so one
 * failing feature does not stop the others.
 */
package ca.obbezo.security.feature;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public final class ReacquiringMultipleFeatureHolderImpl implements ReacquiringMultipleFeatureHolder {
  /**
   * Keeps the ids' insertion order, which getLicensePackageId relies on for its first match.
   */
  private final ImmutableSet<ReacquiringFeatureHolder> holders;

  public ReacquiringMultipleFeatureHolderImpl(FeatureService service, String... featureIds) {
    // Uses the shared FeatureServices instance as the holder factory.
    this(service, FeatureServices.getInstance(), featureIds);
  }

  private ReacquiringMultipleFeatureHolderImpl(final FeatureService service, ReacquiringFeatureHolderFactory factory, String... featureIds) {
    Preconditions.checkNotNull(service);
    ImmutableSet.Builder<ReacquiringFeatureHolder> holderBuilder = ImmutableSet.builder();
    for (String featureId : featureIds) {
      holderBuilder.add(factory.newReacquiringFeatureHolder(service, featureId, null));
    }

    this.holders = holderBuilder.build();
  }

  public ReacquiringMultipleFeatureHolderImpl(FeatureService service, Iterable<String> featureIds) {
    // Copies the iterable into an array so that both public constructors go through the private
    // one.
    this(service, FeatureServices.getInstance(), Iterables.toArray(featureIds, String.class));
  }

  public final void shutdown() {
    // An empty keep-set makes releaseAllFeaturesOtherThan release every holder.
    this.releaseAllFeaturesOtherThan(Collections.<String>emptySet());
  }

  /**
   * Only holders whose id is in featureIds are acquired; unknown ids are ignored. Held features
   * not in featureIds are released.
   */
  public final void acquire(Collection<String> featureIds) {
    // Releasing first means a feature dropped from the list is handed back before the requested
    // ones are acquired.
    this.releaseAllFeaturesOtherThan(featureIds);
    for (ReacquiringFeatureHolder holder : this.holders) {
      if (featureIds.contains(holder.getFeatureId())) {
        acquireHolder(holder);
      }
    }
  }

  public final void acquireAllFeatures() {
    for (ReacquiringFeatureHolder holder : this.holders) {
      acquireHolder(holder);
    }

  }

  /**
   * A refused feature is ignored here; for ReacquiringFeatureHolderImpl, acquire has already
   * started the poller, so it keeps retrying in the background.
   */
  private static void acquireHolder(ReacquiringFeatureHolder holder) {
    try {
      holder.acquire();
    } catch (FeatureService.FeatureServiceException e) {
      System.out.println(i.a_4("VGhlcmUgd2FzIGFuIGVycm9yIGluIHRoZSBhY3F1aXNpdGlvbiBvZiA=") + holder.getFeatureId() + i.a_4("OiA=") + e.getMessage());
    } catch (ReacquiringFeatureHolder.FeatureNotAvailableException e) {
    }

  }

  public final void releaseAllFeatures() {
    this.releaseAllFeaturesOtherThan(Collections.<String>emptySet());
  }

  public final void releaseAllFeaturesOtherThan(final Collection<String> featureIds) {
    // The filter is a lazy view checked against featureIds during the loop; for ids {a, b} and
    // holders a, b and c, only c is released.
    Iterable<ReacquiringFeatureHolder> remainingHolders = Iterables.filter(this.holders, new Predicate<ReacquiringFeatureHolder>() {
      public final boolean apply(ReacquiringFeatureHolder holder) {
        return !featureIds.contains(holder.getFeatureId());
      }

    });
    for (ReacquiringFeatureHolder holder : remainingHolders) {
      try {
        holder.release();
      } catch (FeatureService.FeatureServiceException e) {
        System.out.println(i.a_4("Q291bGQgbm90IHJlbGVhc2Ug") + holder.getFeatureId() + i.a_4("OiA=") + e.getMessage());
      }
    }

  }

  /**
   * Linear scan by id. A null or unknown id yields null, which each caller treats as no holder.
   */
  private ReacquiringFeatureHolder findHolder(String featureId) {
    if (featureId == null) {
      return null;
    } else {
      for (ReacquiringFeatureHolder holder : this.holders) {
        if (featureId.equals(holder.getFeatureId())) {
          return holder;
        }
      }
      return null;
    }
  }

  public final boolean hasFeature(String featureId) {
    final ReacquiringFeatureHolder holder = this.findHolder(featureId);
    return holder != null && holder.hasFeature();
  }

  public final <T> T getFeatureParam(String featureId, Class<T> type, T defaultValue) {
    final ReacquiringFeatureHolder holder = this.findHolder(featureId);
    // A holder without a grant still returns defaultValue from its own getFeatureParam.
    return holder == null ? defaultValue : holder.getFeatureParam(featureId, type, defaultValue);
  }

  public final Date getExpiryDate(String featureId) {
    final ReacquiringFeatureHolder holder = this.findHolder(featureId);
    return holder == null ? null : holder.getExpiryDate(featureId);
  }

  public final FeatureService.AuthorizationFailure getAuthorizationFailure(String featureId) {
    final ReacquiringFeatureHolder holder = this.findHolder(featureId);
    return holder == null ? null : holder.getAuthorizationFailure();
  }

  public final void addFeatureChangeListener(Collection<String> featureIds, ReacquiringMultipleFeatureHolder.FeatureChangeListener listener) {
    // The same listener is given to each matching holder, and ids without a holder are skipped.
    // Each holder ignores a listener it already has.
    for (String featureId : featureIds) {
      final ReacquiringFeatureHolder holder = this.findHolder(featureId);
      if (holder != null) {
        holder.addFeatureChangeListener(listener);
      }
    }

  }

  /**
   * Returns the first non-null package id in set order, or null if no holder has one.
   */
  public final String getLicensePackageId() {
    for (ReacquiringFeatureHolder holder : this.holders) {
      final String licensePackageId = holder.getLicensePackageId();
      if (licensePackageId != null) {
        return licensePackageId;
      }
    }
    return null;
  }
}
