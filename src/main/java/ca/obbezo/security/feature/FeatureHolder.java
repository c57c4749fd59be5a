package ca.obbezo.security.feature;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class for managing access to licensed functionality.
 * The FeatureHolder instances all share one FeatureServices instance
 * for building feature requests.
 * <p>Instances of this are thread safe.
 */
public class FeatureHolder {
	
	public static class FeatureHolderException extends java.lang.Exception {

		private FeatureHolderException(String message, Throwable cause) {
			super(message, cause);
		}
		
	}
	
	private static final Logger LOG = Logger.getLogger(FeatureHolder.class.getName());
	
	private static final FeatureServices featureServices = new FeatureServices();
	
	private final FeatureService service;
	private final String featureId;
	private final FeatureService.RevokeListener revokeListener;
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private volatile FeatureService.AuthorizedFeature authorizedFeature;
	private final Set<String> accessParameters;
	
	public FeatureHolder(final FeatureService service, final String featureId, final Set<String> accessParameters, final FeatureService.RevokeListener revokeListener) {
		Preconditions.checkNotNull(service);
		this.service = service;
		this.featureId = featureId;
		this.revokeListener = revokeListener;
		this.accessParameters = accessParameters;
	}
	
 	/**
	 * Makes sure the feature is authorized, requesting it if it is not held
	 * or was revoked; throws if it cannot be authorized or is revoked.
	 */
	public void checkFeature() throws FeatureHolderException {
		this.lock.readLock().lock();
		try {
			if (null == this.authorizedFeature || this.authorizedFeature.isRevoked()) {
				this.lock.readLock().unlock();
				try {
					this.lock.writeLock().lock();
					// Another thread may have authorized it while this one waited for the write lock.
					if (null != this.authorizedFeature && !this.authorizedFeature.isRevoked()) {
						return;
					}
					final FeatureService.AuthorizeFeaturesResult result = FeatureHolder.featureServices.newRequestBuilder(this.service)
						.featureId(this.featureId)
						.accessParameters(this.accessParameters)
						.request();
					if (!result.isAllAuthorized()) {
						final FeatureService.AuthorizationFailure failure = result.getFailures().iterator().next();
						throw new FeatureHolderException(failure.getReason(), null);
					}
					final FeatureService.AuthorizedFeature feature = result.getAuthorizedFeatures().iterator().next();
					this.authorizedFeature = feature;
					feature.addRevokeListener(this.revokeListener);
				} finally {
					this.lock.readLock().lock();
					this.lock.writeLock().unlock();
				}
			}
			if (this.authorizedFeature.isRevoked()) {
				throw new FeatureHolderException(i.a_4(""), null);
			}
		} catch(FeatureService.FeatureServiceException e) {
			throw new FeatureHolderException(i.a_4("") + i.a_4(""), e);
		} finally {
			this.lock.readLock().unlock();
		}
	}
	
	/**
	 * Releases the feature, if one is held.
	 */
	public void releaseFeature() {
		if (null == this.authorizedFeature) return;
		this.lock.writeLock().lock();
		try {
			this.service.releaseFeatures(ImmutableSet.of(this.authorizedFeature));
		} catch (FeatureService.FeatureServiceException e) {
			LOG.log(Level.WARNING, i.a_4("") + this.authorizedFeature, e);
		} finally {
			this.authorizedFeature = null;
			this.lock.writeLock().unlock();
		}
	}
	
	/**
	 * An easier to use version of the feature service's availablefeatureIds method.
	 * If there is a feature service exception thrown there we will  return false.
	 * @param featureId
	 * @return whether the feature server is reachable and has the feature on the license. 
	 */
	public boolean hasFeature(String featureId) {
		try {
			return this.service.getAvailableFeatureIds().contains(featureId);
		} catch (FeatureService.FeatureServiceException e) {
			return false;
		}
	}

}
