package ca.obbezo.security.feature;

import java.util.Date;

/**
 * Holder for a single feature id. acquire, release and releaseQuietly manage the held license.
 */
public interface ReacquiringFeatureHolder {
    String getFeatureId();

    boolean hasFeature();
    
    /**
     * Checked, so callers of acquire must handle a denied feature separately from
     * FeatureServiceException.
     */
    static class FeatureNotAvailableException extends Exception {
        public FeatureNotAvailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Acquire the feature from the license server
     *
     * @throws FeatureService.FeatureServiceException if there is an error with the feature service
     * @throws ReacquiringFeatureHolder.FeatureNotAvailableException if the feature is not available from the FeatureService
     */
    void acquire() throws FeatureService.FeatureServiceException, FeatureNotAvailableException;
    
    /**
     * Releases the instance of the feature
     * @throws FeatureService.FeatureServiceException if there is an error with the feature service
     */
    void release() throws FeatureService.FeatureServiceException;
    
    /**
     * Releases the instance of the feature if it is held, but does nothing if it is not held.
     * There are no errors thrown but if release fails then it will be logged.
     */
    void releaseQuietly();

    <T> T getFeatureParam(String featureId, Class<T> valueClass, T defaultValue);

    Date getExpiryDate(String featureId);

    FeatureService.AuthorizationFailure getAuthorizationFailure();

    /**
     * Uses the listener type declared in ReacquiringMultipleFeatureHolder.
     */
    void addFeatureChangeListener(ReacquiringMultipleFeatureHolder.FeatureChangeListener listener);

    String getLicensePackageId();
}
