package ca.obbezo.security.feature;

import java.util.Collection;
import java.util.Date;

/**
 * Multi-id counterpart of ReacquiringFeatureHolder, with the queries keyed by feature id.
 */
public interface ReacquiringMultipleFeatureHolder {
    /**
     * Registered through addFeatureChangeListener and called with the new active package id.
     */
    interface FeatureChangeListener
    {
        void featureChanged(final String activePackageId);
    }
    
    /**
     * Set the feature (allocate or deallocate) as listed.
     * <p/>
     * Also releases allocated features that are not in this list.
     * <p/>
     * This call will block pending successful acquisition of the feature.
     */
    void acquire(Collection<String> featureIds);

    /**
     * Allocate all the features the ReacquiringMultipleFeatureHolder is configured for.
     * <p/>
     * This call will block pending successful acquisition of all features.
     */
    void acquireAllFeatures();

    /**
     * Releases all allocated features.
     */
    void releaseAllFeatures();

    /**
     * Releases all allocated features, except for the excludedFeatures.
     */
    void releaseAllFeaturesOtherThan(Collection<String> excludedFeatures);

    /**
     * Indicates whether or not the features are held
     */
    boolean hasFeature(String featureId);

    /**
     * Shut down the heartbeat threads and release any/all features that are held.
     */
    void shutdown();

    <T> T getFeatureParam(String featureId, Class<T> valueClass, T defaultValue);

    Date getExpiryDate(String featureId);

    /**
     * Looked up per id, unlike the no-argument form on ReacquiringFeatureHolder.
     */
    FeatureService.AuthorizationFailure getAuthorizationFailure(String featureId);

    /**
     * Set a listener for a given set of featureId's.  Only one listener
     * can be set for a given featureId.
     */
    void addFeatureChangeListener(Collection<String> featureIds, FeatureChangeListener listener);

    String getLicensePackageId();
}
