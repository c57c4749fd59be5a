package ca.obbezo.security.feature;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CachingFeatureService implements
FeatureService {
	
	static final class FeatureCache {
		
		static final class CachedFeature {
			
			private final AtomicInteger count = new AtomicInteger(0);
			private final FeatureService.AuthorizedFeature feature;
			
			CachedFeature(final FeatureService.AuthorizedFeature feature) {
				this.feature = feature;
			}
			
			/**
			 * Number of times this feature has been acquired, minus relinquished.
			 */
			public final int getCount() {
				return this.count.get();
			}

			public final FeatureService.AuthorizedFeature getFeature() {
				return this.feature;
			}
			
			public final void acquire() {
				this.count.incrementAndGet();
			}
			
			public final void release() {
				this.count.decrementAndGet();
			}
			
		}
		
		private final Map<String, CachedFeature> features = new ConcurrentHashMap<String, CachedFeature>();
		
		public final ImmutableSet<String> featureIds() {
			return ImmutableSet.copyOf(this.features.keySet());
		}
		
		public final void put(final String featureId, final CachedFeature cachedFeature) {
			this.features.put(featureId, cachedFeature);
		}
		
		public final ImmutableList<CachedFeature> filter(final Set<String> featureIds) {
			return ImmutableList.copyOf(Maps.filterKeys(this.features, new KeyInSetPredicate(featureIds)).values());
		}
		
		public final ImmutableList<FeatureService.AuthorizedFeature> removeUnused() {
			final List<FeatureService.AuthorizedFeature> releaseList = Lists.newArrayList();
			for (final Iterator<Map.Entry<String, CachedFeature>> it = this.features.entrySet().iterator(); it.hasNext();) {
				final CachedFeature cf = it.next().getValue();
				if (0 == cf.getCount()) {
					it.remove();
					releaseList.add(cf.getFeature());
				}
			}
			return ImmutableList.copyOf(releaseList);
		}
		
		/**
		 * Removes entries with revoked features.
		 */
		public final void removeRevoked() {
			for (final Iterator<Map.Entry<String, CachedFeature>> it = this.features.entrySet().iterator(); it.hasNext();) {
				final CachedFeature cf = it.next().getValue();
				if (cf.getFeature().isRevoked()) {
					it.remove();
				}
			}
		}
		
		public final String toString() {
			final StringBuffer sb = new StringBuffer("Feature cache:\n");
			sb.append("Feature\tCount\n");
			for (final CachedFeature cf : this.features.values()) {
				sb.append(cf.getFeature().getFeatureId() + "\t" + cf.getCount() + "\n");
			}
			return sb.toString();
		}
		
	}
	
	private final FeatureService delegate;
	private final FeatureCache cache = new FeatureCache();
	
	/**
	 * @param delegate Delegate the actual work to this FeatureService.
	 */
	public CachingFeatureService(final FeatureService delegate) {
		Preconditions.checkNotNull(delegate);
		this.delegate = delegate;
	}
	
	@Override
	public FeatureService.AuthorizeFeaturesResult authorizeFeatures(final Set<String> featureIds) throws FeatureServiceException {
		return this.authorizeFeatures(featureIds, null);
	}

	@Override
	public FeatureService.AuthorizeFeaturesResult authorizeFeatures(final Set<String> featureIds, final Set<String> accessParameters) throws FeatureServiceException {
		synchronized (this.cache) {
			this.cache.removeRevoked();
			final ImmutableSet<String> requestFeatureIds = Sets.difference(featureIds, this.cache.featureIds()).immutableCopy();
			ImmutableList<FeatureService.AuthorizationFailure> failures = ImmutableList.of();
			if (!requestFeatureIds.isEmpty()) {
				//not all features requested are in the cache -- get them and cache them.
				final FeatureService.AuthorizeFeaturesResult reply = this.delegate.authorizeFeatures(requestFeatureIds, accessParameters);
				failures = reply.getFailures();
				for (FeatureService.AuthorizedFeature feature : reply.getAuthorizedFeatures()) {
					final FeatureCache.CachedFeature cf = new FeatureCache.CachedFeature(feature);
					this.cache.put(feature.getFeatureId(), cf);
				}
			}
			
			final ImmutableList<FeatureCache.CachedFeature> cachedFeatures = this.cache.filter(featureIds);
			final Collection<FeatureService.AuthorizedFeature> authorizedFeatures = new ArrayList<FeatureService.AuthorizedFeature>(cachedFeatures.size());
			for (final FeatureCache.CachedFeature cf : cachedFeatures) {
				cf.acquire();
				authorizedFeatures.add(cf.getFeature());
			}
			return new FeatureService.AuthorizeFeaturesResultImpl(authorizedFeatures, failures);
		}
	}
	
	@Override
	public void releaseFeatures(final Iterable<? extends AuthorizedFeature> features) throws FeatureServiceException {
		synchronized (this.cache) {
			this.cache.removeRevoked();
			final Set<String> featureIds = new HashSet<String>();
			for (FeatureService.AuthorizedFeature feature : features) {
				featureIds.add(feature.getFeatureId());
			}
			final ImmutableList<FeatureCache.CachedFeature> cachedFeatures = this.cache.filter(ImmutableSet.copyOf(featureIds));
			for (final FeatureCache.CachedFeature cf : cachedFeatures) {
				cf.release();
			}
			final ImmutableList<FeatureService.AuthorizedFeature> releaseList = this.cache.removeUnused();
			if (!releaseList.isEmpty()) {
				this.delegate.releaseFeatures(releaseList);
			}
		}
	}

	@Override
	public ImmutableSet<String> getAvailableFeatureIds() throws FeatureServiceException {
		return this.delegate.getAvailableFeatureIds();
	}

	@Override
	public ImmutableSet<LicenseFeatureInfo> getAvailableFeatures()
			throws FeatureServiceException {
		return this.delegate.getAvailableFeatures();
	}

	/**
	 * Lets you check if the cache contains a feature.
	 */
	public boolean cacheContains(final String featureId) {
		return !this.cache.filter(ImmutableSet.of(featureId)).isEmpty();
	}

	@Override
	public Long getPoolSizeForFeature(String featureId)
			throws FeatureServiceException {
		return this.delegate.getPoolSizeForFeature(featureId);
	}

	@Override
	public String getActivePackageId() throws FeatureServiceException {
		return this.delegate.getActivePackageId();
	}

	@Override
	public LicenseServerStatusInfo getLicenseServerStatus()
			throws FeatureServiceException {
		return this.delegate.getLicenseServerStatus();
	}

}
