package ca.obbezo.security.feature;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public interface FeatureService {

	/**
	 * Thrown if there is a problem communicating with the feature server.
	 */
	public static class FeatureServiceException extends java.lang.Exception {

		public FeatureServiceException(final Throwable cause) {
			super(cause);
		}

		public FeatureServiceException(String message, Throwable cause) {
			super(message, cause);
		}
		
	}

	/**
	 * Represents a feature obtained from the FeatureService.
	 * Clients should consult the {@link FeatureService#authorizeFeatures(Set)} method
	 * on the FeatureService.
	 */
	public static interface AuthorizedFeature {

		/**
		 * @return true if the AuthorizedFeature has been revoked by the remote server.
		 */
		public boolean isRevoked();

		/**
		 * @return the unique Id associated with this feature.
		 */
		public String getFeatureId();

		/**
		 * @return the name of the feature.
		 */
		public String getFeatureName();

		/**
		 * @return the parameter associated with the feature.
		 * Null if no parameter is associated with the feature.
		 * @see ca.obbezo.security.feature.FeatureService#authorizeFeatures(Set)
		 */
		public String getFeatureParameter();
		
		/**
		 * @return the initial value for an {@link ca.obbezo.security.feature.FeatureInstanceParameter}
		 * Null if no parameter is associated with the feature.
		 * @see ca.obbezo.security.feature.FeatureService#authorizeFeatures(Set)
		 */
		public String getFeatureInstanceParameter();
		
		/**
		 * @return the id of the license package from which the feature was authorized.
		 */
		public String getLicensePackageId();

		/**
		 * @return the date on which the feature expires, or null if no expiry date was specified.
		 */
		public java.util.Date getExpiryDate();

		/**
		 * @return the date on which the feature's maintenance expires, or null if no date was specified.
		 */
		public java.util.Date getMaintenanceDate();

		/**
		 * Adds a RevokeListener to this feature.
		 * The listener will be notified if and when this feature is revoked.
		 * To stop the revoke listener from being called back, it can later 
		 * be removed using removeRevokeListener.
		 */
		public void addRevokeListener(RevokeListener listener);

		/**
		 * This is the converse of the addRevokeListener method.
		 */
		public void removeRevokeListener(RevokeListener listener);

	}

	/**
	 * Represents the result of a feature request.
	 */
	public static interface AuthorizeFeaturesResult {

		/**
		 * @return the features which were successfully authorized.
		 */
		public ImmutableSet<AuthorizedFeature> getAuthorizedFeatures();

		/**
		 * @return an ImmutableList of {@link AuthorizationFailure}s which described
		 * the failure to authorize certain features.
		 */
		public ImmutableList<AuthorizationFailure> getFailures();

		/**
		 * @return true if all requested features were successfully authorized.
		 */
		public boolean isAllAuthorized();

	}

	/**
	 * A callback listener notified when a particular feature has been
	 * revoked by the server.
	 */
	public static interface RevokeListener {

		/**
		 * The callback method describing what to do when the given feature 
		 * becomes revoked.
		 * Note that this may be called immediately upon it being added 
		 * as a listener, in the event that the feature was already revoked.
		 * @param feature
		 * @see FeatureService.AuthorizedFeature#addRevokeListener(FeatureService.RevokeListener)
		 */
		public void featureRevoked(FeatureService.AuthorizedFeature feature);

	}

	/**
	 * Describes an authorization failure -- that is, a case in which the
	 * FeatureService was unable to authorize a feature.
	 */
	public static class AuthorizationFailure {
		
		private final String featureId;
		private final String reason;
		private final DenialReasonCode denialReasonCode;
		private boolean revoked;
		private final String featureName;
		
		public AuthorizationFailure(String featureId, String featureName, String reason) {
			this.featureId = featureId;
			this.featureName = featureName;
			this.reason = reason;
			this.denialReasonCode = DenialReasonCode.fromString(reason);
		}
		
		/**
		 * @return the id of the feature which was not granted.
		 */
		public String getFeatureId() {
			return this.featureId;
		}
		
		/**
		 * @return a message describing the reason
		 * the feature could not be granted.
		 */
		public String getReason() {
			return this.reason;
		}
		
		/**
		 * @return a human-readable name for the feature.
		 */
		public String getFeatureName() {
			return this.featureName;
		}
		
		/**
		 * @return an enum denoting the reason for this AuthorizationFailure.
		 */
		public DenialReasonCode getDenialReasonCode() {
			return this.denialReasonCode;
		}
		
		@Override
		public String toString() {
			return "AuthorizationFailure [featureId=" + this.featureId + ", featureName=" + this.featureName + ", reason=" + this.reason + "]";
		}

		/**
		 * @return true if the authorization failed because the feature was revoked by the server.
		 */
		public boolean isRevoked() {
			return this.revoked;
		}
		
		/**
		 * Sets whether the authorization failed because the feature was revoked by the server.
		 */
		public void setRevoked(boolean revoked) {
			this.revoked = revoked;
		}
		
	}
	
	/**
	 * Represents a feature which can be requested.
	 */
	public static interface LicenseFeatureInfo {
		
		/**
		 * @return the feature's id.
		 */
		public String getFeatureId();
		
		/**
		 * @return the expiry date of the feature, or null if no expiry is set.
		 */
		public Calendar getExpiryDate();
		
		/**
		 * @return the date on which the feature's maintenance will expire, or null if no expiry is set for maintenance.
		 */
		public Calendar getMaintenanceDate();
		
	}

	/**
	 * Implementation of the AuthorizeFeaturesResult interface, for use by FeatureService subclasses.
	 */
	public static class AuthorizeFeaturesResultImpl implements AuthorizeFeaturesResult, Serializable {
		
		private final ImmutableSet<AuthorizedFeature> authorizedFeatures;
		private final ImmutableList<AuthorizationFailure> failures;
		
		public AuthorizeFeaturesResultImpl(Collection<? extends AuthorizedFeature> authorizedFeatures, Collection<? extends AuthorizationFailure> failures) {
			super();
			this.authorizedFeatures = authorizedFeatures == null ? ImmutableSet.<AuthorizedFeature>of() : ImmutableSet.copyOf(authorizedFeatures);
			this.failures = failures == null ? ImmutableList.<AuthorizationFailure>of() : ImmutableList.copyOf(failures);
		}
		
		@Override
		public ImmutableSet<AuthorizedFeature> getAuthorizedFeatures() {
			return authorizedFeatures;
		}
		
		@Override
		public ImmutableList<AuthorizationFailure> getFailures() {
			return failures;
		}
		
		@Override
		public boolean isAllAuthorized() {
			return this.failures.isEmpty() && !this.authorizedFeatures.isEmpty();
		}
		
	}

	/**
	 * Implementation of the AuthorizedFeature interface, for use by FeatureService subclasses.
	 */
	@lombok.Data
	public static class AuthorizedFeatureImpl implements AuthorizedFeature, Serializable {
		
		private final String featureId;
		private final String featureName;
		private final String featureParameter;
		private final String licensePackageId;
		private final String featureInstanceParameter;
		private final Date expiryDate;
		private final Date maintenanceDate;
		
		private final AtomicBoolean revoked = new AtomicBoolean(false);
		private final transient List<RevokeListener> revokeListeners = 
			new CopyOnWriteArrayList<RevokeListener>();
		
		public AuthorizedFeatureImpl(String featureId, String featureName, String featureParameter, String licensePackageId) {
			this(featureId, featureName, featureParameter, licensePackageId, null, null, null);
		}
		
		public void revoke() {
			this.revoked.set(true);
			for (final RevokeListener l : this.revokeListeners) {
				l.featureRevoked(this);
			}
		}
		
		@Override
		public boolean isRevoked() {
			return this.revoked.get();
		}
		
		@Override
		public void addRevokeListener(RevokeListener listener) {
			this.revokeListeners.add(listener);
			if (isRevoked()) {
				listener.featureRevoked(this);
			}
		}
		
		@Override
		public void removeRevokeListener(RevokeListener listener) {
			this.revokeListeners.remove(listener);
		}
		
		public ImmutableList<RevokeListener> getRevokeListeners() {
			return ImmutableList.copyOf(this.revokeListeners);
		}
		
		@Override
		public String getLicensePackageId() {
			return this.licensePackageId;
		}
		
		@ConstructorProperties({ "featureId", "featureName", "featureParameter", "licensePackageId", "featureInstanceParameter", "expiryDate", "maintenanceDate" })
		public AuthorizedFeatureImpl(String featureId, String featureName, String featureParameter, 
				String licensePackageId, String featureInstanceParameter,
				Date expiryDate, Date maintenanceDate) {
			super();
			this.featureId = featureId;
			this.featureName = featureName;
			this.featureParameter = featureParameter;
			this.licensePackageId = licensePackageId;
			this.featureInstanceParameter = featureInstanceParameter;
			this.expiryDate = expiryDate;
			this.maintenanceDate = maintenanceDate;
		}
		
		@Override
		public String getFeatureId() {
			return this.featureId;
		}
		
		@Override
		public String getFeatureName() {
			return this.featureName;
		}
		
		@Override
		public String getFeatureParameter() {
			return this.featureParameter;
		}
		
		@Override
		public String getFeatureInstanceParameter() {
			return this.featureInstanceParameter;
		}
		
		@Override
		public Date getExpiryDate() {
			return this.expiryDate;
		}
		
		@Override
		public Date getMaintenanceDate() {
			return this.maintenanceDate;
		}
		
		public AtomicBoolean getRevoked() {
			return this.revoked;
		}
		
		@Override
		public String toString() {
			return "FeatureService.AuthorizedFeatureImpl(featureId=" + this.featureId + ", featureName=" + this.featureName + ", featureParameter=" + this.featureParameter + ", licensePackageId=" + this.licensePackageId + ", featureInstanceParameter=" + this.featureInstanceParameter + ", expiryDate=" + this.expiryDate + ", maintenanceDate=" + this.maintenanceDate + ", revoked=" + this.revoked + ", revokeListeners=" + this.revokeListeners + ")";
		}
		
	}

	/**
	 * Authorize the given features.
	 */
	public AuthorizeFeaturesResult authorizeFeatures(final Set<String> featureIds) throws FeatureServiceException;

	/**
	 * Authorize the given features, with the given access parameters.
	 */
	public AuthorizeFeaturesResult authorizeFeatures(final Set<String> featureIds, Set<String> accessParameters) throws FeatureServiceException;

	/**
	 * Releases the given features, allowing other requestors to take them.
	 * @param features the features to release.
	 */
	public void releaseFeatures(final Iterable<? extends AuthorizedFeature> features) throws FeatureServiceException;

	/**
	 * @return the unmodifiable set of feature ids offered by the available licenses.
	 */
	public ImmutableSet<String> getAvailableFeatureIds() throws FeatureServiceException;

	/**
	 * @return an unmodifiable set of LicenseFeatureInfos with information about all the features
	 * offered by the available licenses.
	 */
	public ImmutableSet<LicenseFeatureInfo> getAvailableFeatures() throws FeatureServiceException;

	/**
	 * Gets the number of authorizations available for the given feature.
	 * @param featureId
	 * @return the pool size
	 * @throws FeatureServiceException
	 */
	public Long getPoolSizeForFeature(String featureId)
	throws FeatureServiceException;
	
	/**
	 * Gets the active package ID, if any.
	 * @return the active package ID, or null if none 
	 * @throws FeatureServiceException
	 */
	public String getActivePackageId() throws FeatureServiceException;
	
	/**
	 * Gets the status info about this server
	 * @throws FeatureServiceException
	 */
	public LicenseServerStatusInfo getLicenseServerStatus() throws FeatureServiceException;

}
