/*
 * Acts as one shared factory that builds feature holders, caching, combining and parameter
 * wrappers around a FeatureService. It also runs feature requests that check each release date
 * against its maintenance date. RequestBuilder collects ids, access parameters and per-feature
 * release dates, asks the service to authorize the ids, and then hands the result to
 * checkMaintenanceDates through the shared INSTANCE. checkMaintenanceDates demotes any granted
 * feature that was released after its maintenance date: it releases that grant back to the service
 * and reports it as a failure in a new result. When nothing is demoted, the result is returned
 * untouched.
 */
package ca.obbezo.security.feature;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.beans.ConstructorProperties;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FeatureServices implements ReacquiringFeatureHolderFactory
{
    /**
     * Created eagerly. The static RequestBuilder has no enclosing instance, so it reaches
     * checkMaintenanceDates through this field.
     */
    private static final FeatureServices INSTANCE = new FeatureServices();
    public static FeatureServices getInstance()
    {
        return INSTANCE;
    }
    
    /**
     * Only forwards its arguments to the FeatureHolder constructor; no service call is made here.
     */
    public FeatureHolder newFeatureHolder(FeatureService service, String featureId,
            Set<String> accessParameters, FeatureService.RevokeListener revokeListener)
    {
        return new FeatureHolder(service, featureId, accessParameters, revokeListener);
    }
    
    /**
     * Same as the three-argument form with a null reacquire period.
     */
    public ReacquiringFeatureHolder newReacquiringFeatureHolder(FeatureService service, String featureId)
    {
        return new ReacquiringFeatureHolderImpl(service, featureId, null);
    }
    
    @Override
    public ReacquiringFeatureHolder newReacquiringFeatureHolder(FeatureService service, String featureId, Integer reacquirePeriodSeconds)
    {
        // Both reacquiring overloads build the same implementation. This one satisfies
        // ReacquiringFeatureHolderFactory, so callers that hold only the factory type reach it.
        return new ReacquiringFeatureHolderImpl(service, featureId, reacquirePeriodSeconds);
    }
    
    public CachingFeatureService newCachingFeatureService(FeatureService wrappedService)
    {
        return new CachingFeatureService(wrappedService);
    }
    
    public MultipleFeatureService newMultipleFeatureService(Iterable<? extends FeatureService> services)
    {
        return new MultipleFeatureService(services);
    }
    
    /**
     * The varargs and Iterable overloads differ only in how the ids are passed to
     * ReacquiringMultipleFeatureHolderImpl.
     */
    public ReacquiringMultipleFeatureHolder newReacquiringMultipleFeatureHolder(FeatureService service, String... featureIds)
    {
        return new ReacquiringMultipleFeatureHolderImpl(service, featureIds);
    }
    
    public ReacquiringMultipleFeatureHolder newReacquiringMultipleFeatureHolder(FeatureService service, Iterable<String> featureIds)
    {
        return new ReacquiringMultipleFeatureHolderImpl(service, featureIds);
    }
    
    public RequestBuilder newRequestBuilder(FeatureService service)
    {
        return new RequestBuilder(service);
    }
    
    /**
     * Returns an unbuilt builder; nothing is started until build is called on it.
     */
    public <T> FeatureInstanceParameterBuilder<T> featureInstanceParameterBuilder(FeatureService service, String featureId, Class<T> valueClass)
    {
        return new FeatureInstanceParameterBuilder<T>(service, featureId, valueClass);
    }
    
    /**
     * A fixed parameter whose get returns 0 on each call, independent of any service.
     */
    public FeatureInstanceParameter<Integer> newZeroFeatureInstanceParameter()
    {
        return new FeatureInstanceParameter<Integer>() {
            @Override
            public Integer get() {
                return 0;
            }
        };
    }
    
    public FeatureService.AuthorizeFeaturesResult newAuthorizeFeaturesResult(Collection<? extends FeatureService.AuthorizedFeature> authorizedFeatures, Collection<? extends FeatureService.AuthorizationFailure> failures)
    {
        return new FeatureService.AuthorizeFeaturesResultImpl(authorizedFeatures, failures);
    }
    
    /**
     * Collects a request step by step, with each setter returning the builder for chaining. It
     * only contacts the service in request.
     */
    public static class RequestBuilder
    {
        private final FeatureService service;
        /**
         * TreeSets keep ids and access parameters sorted and drop duplicates, so adding the same
         * id twice requests it once. A null element is rejected by TreeSet's natural ordering with
         * a NullPointerException.
         */
        private final Set<String> featureIds = new TreeSet<String>();
        private final Set<String> accessParameters = new TreeSet<String>();
        /**
         * Release dates keyed by feature id. An id with no entry is never checked against its
         * maintenance date.
         */
        private final Map<String, Date> releaseDates = Maps.newHashMap();
        public RequestBuilder(FeatureService service)
        {
            this.service = service;
        }

        public RequestBuilder featureId(String featureId)
        {
            featureIds.add(featureId);
            return this;
        }

        public RequestBuilder featureIds(Collection<String> ids)
        {
            featureIds.addAll(ids);
            return this;
        }

        public RequestBuilder accessParameter(String parameter)
        {
            accessParameters.add(parameter);
            return this;
        }

        public RequestBuilder accessParameters(Set<String> parameters)
        {
            // A null set is skipped and earlier parameters stay as they are; the other collection
            // setters do not skip null.
            if (parameters != null)
            {
                accessParameters.addAll(parameters);
            }
            return this;
        }

        public RequestBuilder releaseDatesByFeatureId(Map<String, Date> dates)
        {
            // Later calls overwrite the date of an id that is already present.
            releaseDates.putAll(dates);
            return this;
        }

        public FeatureService.AuthorizeFeaturesResult request() throws FeatureService.FeatureServiceException
        {
            // The service sees every id and access parameter collected so far; exceptions from it
            // propagate unchanged.
            final FeatureService.AuthorizeFeaturesResult result = service.authorizeFeatures(featureIds, accessParameters);
            
            // Grants whose release date is after their maintenance date are turned into failures
            // before the caller sees the result.
            return INSTANCE.checkMaintenanceDates(result, service, releaseDates);
        }
    }
    
    public static class FeatureInstanceParameterBuilder<T> {
        private final FeatureService featureService;
        private final String featureId;
        private final Class<T> valueClass;
        /**
         * Stays null unless defaultValue is called before build.
         */
        private T defaultValue = null;

        /**
         * Lets java.beans tools map the three constructor arguments to these property names.
         */
        @ConstructorProperties({"featureService", "featureId", "valueClass"})
        public FeatureInstanceParameterBuilder(FeatureService featureService, String featureId, Class<T> valueClass) {
            this.featureService = featureService;
            this.featureId = featureId;
            this.valueClass = valueClass;
        }

        public FeatureInstanceParameterBuilder<T> defaultValue(T defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public FeatureInstanceParameter<T> build() {
            final FeatureInstanceParameterImpl<T> feature = new FeatureInstanceParameterImpl<T>(featureService, featureId, defaultValue, valueClass);
            // start runs before the parameter is returned, so callers receive an already started
            // instance.
            feature.start();
            return feature;
        }
    }

    /**
     * Only grants that have both a release date in releaseDates and a maintenance date are
     * compared; if either is missing, the grant is kept. For example, a release date one day after
     * the maintenance date makes compareTo positive, and the grant becomes a failure. Equal dates
     * compare to 0, and the grant stays.
     */
    public FeatureService.AuthorizeFeaturesResult checkMaintenanceDates(
            FeatureService.AuthorizeFeaturesResult result,
            FeatureService service,
            Map<String, Date> releaseDates) throws FeatureService.FeatureServiceException
    {
        // Collects the grants to demote, held in a hash set so the later difference can look them
        // up.
        final Set<FeatureService.AuthorizedFeature> unauthorizedFeatures = Sets.newHashSet();
        final ImmutableSet<FeatureService.AuthorizedFeature> authorizedFeatures = result.getAuthorizedFeatures();
        for (FeatureService.AuthorizedFeature feature : authorizedFeatures)
        {
            final Date releaseDate = releaseDates.get(feature.getFeatureId());
            final Date maintenanceDate = feature.getMaintenanceDate();
            if (releaseDate != null && maintenanceDate != null && releaseDate.compareTo(maintenanceDate) > 0) {
                unauthorizedFeatures.add(feature);
            }
        }

        if (unauthorizedFeatures.isEmpty())
        {
            // no need to make a new failures list
            return result;
        }

        // The demoted grants are handed back to the service before the new result is built, so the
        // service no longer counts them as held.
        service.releaseFeatures(unauthorizedFeatures);

        // Copies the existing failures so the original result's list is not changed, then appends
        // one failure per demoted grant with both dates in its message.
        final List<FeatureService.AuthorizationFailure> failures = Lists.newArrayList(result.getFailures());
        for (FeatureService.AuthorizedFeature feature : unauthorizedFeatures)
        {
            failures.add(new FeatureService.AuthorizationFailure(feature.getFeatureId(), feature.getFeatureName(),
                "You cannot use the installed version of '" + feature.getFeatureName()
                + "' because it was released after the maintenance date for that feature. "
                + "Release date: " + releaseDates.get(feature.getFeatureId())
                + ", Maintenance Date: " + feature.getMaintenanceDate()));
        }

        // The remaining grants are the original ones minus the demoted ones. Sets.difference gives
        // a view over both sets, and that view is passed to the result constructor.
        return newAuthorizeFeaturesResult(Sets.difference(authorizedFeatures, unauthorizedFeatures), failures);
    }
}
