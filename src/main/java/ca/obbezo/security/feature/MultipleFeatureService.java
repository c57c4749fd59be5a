/*
 * Combines several feature services so that a feature counts as granted only when every service
 * grants it. An authorize call asks the services in list order for the ids still pending and
 * gathers each service's grants into one CombinedAuthorizedFeature per id. When a later service
 * rejects an id, the grants the earlier services gave for it are handed back. Releasing unwraps
 * combined features and passes every inner grant to every service. Available ids and features are
 * the intersection across services, and the pool size is the smallest one, or null if any service
 * reports none.
 */
package ca.obbezo.security.feature;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class MultipleFeatureService implements FeatureService
{
    /**
     * An immutable copy in caller order. This order decides which service is asked first and which
     * grant supplies a combined feature's values.
     */
    private final ImmutableList<FeatureService> services;
    
    public MultipleFeatureService(Iterable<? extends FeatureService> featureServices)
    {
        // Each service is checked for null before copying, so a null entry fails here with a
        // NullPointerException; the iterable is traversed twice.
        for (FeatureService fs : featureServices)
        {
            Preconditions.checkNotNull(fs);
        }
        this.services = ImmutableList.copyOf(featureServices);
    }
    
    @Override
    public AuthorizeFeaturesResult authorizeFeatures(Set<String> featureIds)
            throws FeatureServiceException
    {
        return authorizeFeatures(featureIds, ImmutableSet.<String>of());
    }
    
    @Override
    public AuthorizeFeaturesResult authorizeFeatures(Set<String> featureIds, Set<String> accessParameters)
            throws FeatureServiceException
    {
        final List<AuthorizationFailure> failures = Lists.newArrayList();
        
        // Ids not yet rejected. Each service is asked only for these, and an id leaves the set on
        // its first failure.
        final Set<String> pendingFeatures = Sets.newHashSet(featureIds);
        
        final Map<String, CombinedAuthorizedFeature> authorizedFeaturesMap = Maps.newHashMap();

        // A combined feature is made for every requested id up front, so grants from any service
        // can be added by id. Ids that end up rejected are dropped by withoutFailedFeatures.
        for (String featureId : featureIds)
        {
            authorizedFeaturesMap.put(featureId, new CombinedAuthorizedFeature(featureId));
        }
        
        for (FeatureService service : services)
        {
            final AuthorizeFeaturesResult result;
            try
            {
                // Later services receive the live pending set, already reduced by earlier
                // rejections.
                result = service.authorizeFeatures(pendingFeatures, accessParameters);
            }
            catch (FeatureServiceException e)
            {
                // An exception from any service ends the whole call, once the grants that the
                // services before it gave are handed back.
                if (service != services.get(0))
                {
                    // The first service has given nothing yet, so release is skipped for it. For a
                    // later service, combined features for ids that already failed are excluded,
                    // because their grants were released when they failed.
                    releaseFeatures(withoutFailedFeatures(authorizedFeaturesMap.values(), failures));
                }
                throw e;
            }
            for (AuthorizedFeature feature : result.getAuthorizedFeatures())
            {
                // With services A and B and ids {x, y}, if A grants both and B rejects y, the
                // result holds x, which wraps A's and B's grants, and a failure for y; A's grant
                // for y is handed back.
                authorizedFeaturesMap.get(feature.getFeatureId()).add(feature);
            }
            
            final List<CombinedAuthorizedFeature> rejected = Lists.newArrayList();
            for (AuthorizationFailure failure : result.getFailures())
            {
                failures.add(failure);
                // Only the first failure of an id releases anything, since remove returns false
                // for an id that is no longer pending. Rejections by the first service need no
                // release because no earlier service granted them.
                if (pendingFeatures.remove(failure.getFeatureId()) && service != services.get(0))
                {
                    rejected.add(authorizedFeaturesMap.get(failure.getFeatureId()));
                }
            }
            // The grants that the services before this one gave for the rejected ids are handed
            // back in one release.
            if (!rejected.isEmpty())
            {
                // This goes through this class's releaseFeatures, so each inner grant of the
                // rejected combined features is offered to every service, including the one that
                // rejected it.
                releaseFeatures(rejected);
            }
            
            if (pendingFeatures.isEmpty())
            {
                // all requests have resulted in failures; don't bother
                // asking the other services
                break;
            }
        }
        
        // Failures keep the order in which they were reported, service by service.
        return new AuthorizeFeaturesResultImpl(
                withoutFailedFeatures(authorizedFeaturesMap.values(), failures),
                ImmutableList.copyOf(failures));
    }
    
    /**
     * Remove features that have failed from the list of features that have
     * been authorized.
     * 
     * @param authorizedFeatures All features that we have permission to use.
     * @param failures All authorization failures that we've had to date.
     * @return The features that we have successfully authorized, after
     * excluding the ones that we've received failures for.
     */
    private static ImmutableSet<AuthorizedFeature> withoutFailedFeatures(Collection<CombinedAuthorizedFeature> authorizedFeatures, List<AuthorizationFailure> failures)
    {
        // Ids of all failures, with duplicates when several services rejected the same id.
        final List<String> failedFeatureIds = new ArrayList<String>();
        for (AuthorizationFailure failure : failures)
        {
            failedFeatureIds.add(failure.getFeatureId());
        }
        
        final List<AuthorizedFeature> remainingFeatures = new ArrayList<AuthorizedFeature>(authorizedFeatures);
        for (CombinedAuthorizedFeature feature : authorizedFeatures)
        {
            // The list never shrinks, so this only triggers when there were no failures at all,
            // and then every combined feature is kept without checking.
            if (failedFeatureIds.isEmpty())
            {
                // no more failures to look for
                break;
            }
            
            if (failedFeatureIds.contains(feature.getFeatureId()))
            {
                // Removes by object identity of the combined feature, and there is one combined
                // feature per id.
                remainingFeatures.remove(feature);
            }
        }
        
        // For ids {x, y} with a failure for y, only x's combined feature remains in the returned
        // set.
        return ImmutableSet.copyOf(remainingFeatures);
    }

    @Override
    public void releaseFeatures(Iterable<? extends AuthorizedFeature> authorizedFeatures) throws FeatureServiceException
    {
        // Only CombinedAuthorizedFeature instances are handled; any other grant passed in is
        // ignored.
        final Iterable<? extends AuthorizedFeature> combinedAuthorizedFeatures =
                Iterables.filter(authorizedFeatures, new Predicate<AuthorizedFeature>()
                        {
                            @Override
                            public boolean apply(AuthorizedFeature authorizedFeature)
                            {
                                return authorizedFeature instanceof CombinedAuthorizedFeature;
                            }
                        });

        List<List<AuthorizedFeature>> allFeatures = new ArrayList<List<AuthorizedFeature>>();
        for (AuthorizedFeature combinedFeature : combinedAuthorizedFeatures)
        {
            allFeatures.add(((CombinedAuthorizedFeature) combinedFeature).getFeatures());
        }

        // A lazy concatenation of the inner grant lists, traversed again by each service.
        final Iterable<AuthorizedFeature> featuresToBeReturned = Iterables.concat(allFeatures);

        for (FeatureService service : services)
        {
            // Each service receives all inner grants, including those another service issued. An
            // exception from one service stops the loop before the remaining services are called.
            service.releaseFeatures(featuresToBeReturned);
        }
    }

    @Override
    public ImmutableSet<String> getAvailableFeatureIds() throws FeatureServiceException
    {
        // The first service's ids seed the set, and each later service narrows it by intersection;
        // for example, {a, b, c} then {b, c, d} gives {b, c}. With no services, the result is
        // empty.
        Set<String> availableFeatureIds = Sets.newHashSet();
        boolean firstTime = true;
        for (FeatureService service : services)
        {
            final ImmutableSet<String> serviceFeatureIds = service.getAvailableFeatureIds();
            if (firstTime)
            {
                availableFeatureIds.addAll(serviceFeatureIds);
                firstTime = false;
            }
            else
            {
                // Sets.intersection returns a view over both sets; the final copy fixes the
                // result.
                availableFeatureIds = Sets.intersection(availableFeatureIds, serviceFeatureIds);
            }
        }
        
        return ImmutableSet.copyOf(availableFeatureIds);
    }

    @Override
    public ImmutableSet<LicenseFeatureInfo> getAvailableFeatures() throws FeatureServiceException {
        // Uses the same intersection as for ids, so a feature counts only when an equal object
        // comes from every service.
        Set<LicenseFeatureInfo> availableFeatures = Sets.newHashSet();
        boolean firstTime = true;
        for (FeatureService service : services)
        {
            final ImmutableSet<LicenseFeatureInfo> serviceFeatures = service.getAvailableFeatures();
            if (firstTime)
            {
                availableFeatures.addAll(serviceFeatures);
                firstTime = false;
            }
            else
            {
                availableFeatures = Sets.intersection(availableFeatures, serviceFeatures);
            }
        }

        return ImmutableSet.copyOf(availableFeatures);
    }

    /**
     * Return the minimum pool size for this feature in the list of services.
     * If the service returns null for poolsize, then return null. 
     */
    private Long minPoolSize(String featureId, Iterator<FeatureService> remaining) throws FeatureServiceException {
        // An exhausted iterator yields Long.MAX_VALUE, the neutral value for min, so with no
        // services at all the pool size is Long.MAX_VALUE.
        if (!remaining.hasNext()) {
            return Long.MAX_VALUE;
        }
        final FeatureService service = remaining.next();
        final Long value = service.getPoolSizeForFeature(featureId);
        // Recurses before checking this value, so every service is queried even after a null, with
        // one stack frame per service. For example, sizes 10 then 5 give min(10, min(5,
        // MAX_VALUE)) = 5.
        final Long minRest = minPoolSize(featureId, remaining);

        // A null from any service makes the whole result null.
        if (value == null || minRest == null) {
            return null;
        }
        else 
        {
            return Math.min(value, minRest);
        }
    }

    @Override
    public Long getPoolSizeForFeature(String featureId) throws FeatureServiceException {
        return minPoolSize(featureId, services.iterator());
    }

    @Override
    public String getActivePackageId() throws FeatureServiceException {
        // No single package id or server status is reported for the combination; both methods
        // return null.
        return null;
    }

    @Override
    public LicenseServerStatusInfo getLicenseServerStatus() throws FeatureServiceException {
        return null;
    }

    /**
     * Represents one requested id across all services. It holds each service's grant in service
     * order, forwards revocation of any of them to its own listeners, and answers getters from the
     * first grant that has a value.
     */
    static final class CombinedAuthorizedFeature implements AuthorizedFeature
    {
        /**
         * Copy-on-write lists let grants and listeners be iterated while another thread adds to
         * them.
         */
        private final List<AuthorizedFeature> features = new CopyOnWriteArrayList<AuthorizedFeature>();

        private final String featureId;
        
        public CombinedAuthorizedFeature(String featureId)
        {
            this.featureId = featureId;
        }
        
        private final List<RevokeListener> revokeListeners = new CopyOnWriteArrayList<RevokeListener>();
       
        /**
         * A single forwarder instance is registered on every inner grant, so any inner revocation
         * notifies this feature's listeners.
         */
        private final RevokeForwarder revokeForwarder = new RevokeForwarder();
        
        final class RevokeForwarder implements RevokeListener
        {
            private CombinedAuthorizedFeature owner;
            private RevokeForwarder()
            {
                owner = CombinedAuthorizedFeature.this;
            }
            
            @Override
            public final void featureRevoked(AuthorizedFeature feature)
            {
                // Listeners receive the combined feature, not the inner grant that was revoked,
                // and are called once per inner revocation.
                for (RevokeListener listener : owner.revokeListeners)
                {
                    listener.featureRevoked(owner);
                }
            }
        }

        /**
         * Return whether at least one of the AuthorizedFeatures that defines this feature is revoked.
         */
        @Override
        public final boolean isRevoked()
        {
            for (AuthorizedFeature feature: features)
            {
                if (feature.isRevoked())
                {
                    return true;
                }
            }
            return false;
        }

        @Override
        public final String getFeatureId() {
            return this.featureId;
        }

        /**
         * There is no feature name for a combined AuthorizedFeature.
         * @return null
         */
        @Override
        public final String getFeatureName() {
            return null;
        }

        /**
         * Return the first available featureParameter string in the list of AuthorizedFeatures that define this
         * distinct feature.
         */
        @Override
        public final String getFeatureParameter() {
            for (AuthorizedFeature feature: features)
            {
                if (feature.getFeatureParameter() != null)
                {
                    return feature.getFeatureParameter();
                }
            }
            return null;
        }

        public final void add(AuthorizedFeature f)
        {
            features.add(f);
            // Registering the forwarder here is what links an inner grant's revocation to this
            // feature's listeners.
            f.addRevokeListener(revokeForwarder);
        }
        
        @Override
        public final void addRevokeListener(RevokeListener revokeListener)
        {
            revokeListeners.add(revokeListener);
        }

        public final List<AuthorizedFeature> getFeatures()
        {
            // Returns the live internal list, not a copy, so callers see later additions.
            return features;
        }

        @Override
        public final String getFeatureInstanceParameter() {
            for (AuthorizedFeature feature: features)
            {
                if (feature.getFeatureInstanceParameter() != null)
                {
                    return feature.getFeatureInstanceParameter();
                }
            }
            return null;
        }

        @Override
        public final Date getExpiryDate() {
            // The first grant in service order that has an expiry date supplies it; later grants'
            // dates are not compared. The maintenance date below is chosen the same way.
            for (AuthorizedFeature feature: features)
            {
                if (feature.getExpiryDate() != null)
                {
                    return feature.getExpiryDate();
                }
            }
            return null;
        }

        @Override
        public final Date getMaintenanceDate() {
            for (AuthorizedFeature feature: features)
            {
                if (feature.getMaintenanceDate() != null)
                {
                    return feature.getMaintenanceDate();
                }
            }
            return null;
        }

        @Override
        public final void removeRevokeListener(RevokeListener revokeListener)
        {
            revokeListeners.remove(revokeListener);
        }

        @Override
        public final String getLicensePackageId() {
            // No package id is reported for a combined feature.
            return null;
        }
    }
}
