/*
 * Plays the FeatureService in the tests, with every outcome steered through volatile fields that
 * tests set before or during a call. authorizeFeatures waits on the gate, records the ids, the
 * time and the access parameters, and only then throws if failing is set, so failed calls still
 * show up in requests. Otherwise each id in denied becomes an AuthorizationFailure with
 * FAILURE_REASON, and every other id gets a fresh grant built from the current field values.
 * Grants and releases are logged so tests can compare them, and waitFor polls a condition for
 * asynchronous holders.
 */
package ca.obbezo.security.feature;

import com.google.common.collect.ImmutableSet;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * The caller's FeatureService, played by the tests: grants each requested id that is not denied,
 * and fails every call while failing is set.
 */
class FakeService implements FeatureService {

	/**
	 * Ids refused with FAILURE_REASON; concurrent sets and copy-on-write lists let background
	 * holder threads and the test thread touch them at once.
	 */
	final Set<String> denied = ConcurrentHashMap.newKeySet();
	final List<Set<String>> requests = new CopyOnWriteArrayList<>();
	final List<Long> requestTimes = new CopyOnWriteArrayList<>();
	final List<Set<String>> accessParameters = new CopyOnWriteArrayList<>();
	final List<AuthorizedFeatureImpl> granted = new CopyOnWriteArrayList<>();
	final List<AuthorizedFeature> released = new CopyOnWriteArrayList<>();
	volatile AuthorizeFeaturesResult lastResult;
	volatile boolean failing;
	/**
	 * A count of zero lets calls pass at once; a test sets a latch of one to hold every
	 * authorizeFeatures call until it counts down.
	 */
	volatile CountDownLatch gate = new CountDownLatch(0);
	volatile String featureParam = FeatureServiceTestUtils.FEATURE_PARAM;
	volatile String instanceParam = FeatureServiceTestUtils.FEATURE_INSTANCE_PARAM;
	volatile String packageId = "package1";
	volatile Date expiryDate;
	volatile Date maintenanceDate;
	/**
	 * Returned for every feature id; a test sets null to check how a combined service handles a
	 * missing size.
	 */
	volatile Long poolSize = 10L;
	volatile ImmutableSet<String> availableIds = ImmutableSet.of();
	volatile ImmutableSet<LicenseFeatureInfo> availableFeatures = ImmutableSet.of();

	private void check() throws FeatureServiceException {
		if (failing) {
			throw new FeatureServiceException("server down", null);
		}
	}

	@Override
	public AuthorizeFeaturesResult authorizeFeatures(Set<String> featureIds) throws FeatureServiceException {
		return authorizeFeatures(featureIds, null);
	}

	@Override
	public AuthorizeFeaturesResult authorizeFeatures(Set<String> featureIds, Set<String> accessParameters) throws FeatureServiceException {
		try {
			gate.await();
		} catch (InterruptedException e) {
			throw new FeatureServiceException(e);
		}
		// Copies the caller's set, so later changes to it cannot alter what the test reads back.
		requests.add(ImmutableSet.copyOf(featureIds));
		requestTimes.add(System.currentTimeMillis());
		// A null access-parameter set is recorded as empty, so tests can compare sets without null
		// checks.
		this.accessParameters.add(accessParameters == null ? ImmutableSet.<String>of() : ImmutableSet.copyOf(accessParameters));
		check();
		final ImmutableSet.Builder<AuthorizedFeatureImpl> grants = ImmutableSet.builder();
		final ImmutableSet.Builder<AuthorizationFailure> failures = ImmutableSet.builder();
		for (String id : featureIds) {
			if (denied.contains(id)) {
				failures.add(new AuthorizationFailure(id, id + "_name", FeatureServiceTestUtils.FAILURE_REASON));
			} else {
				final AuthorizedFeatureImpl grant = grant(id);
				granted.add(grant);
				grants.add(grant);
			}
		}
		// Kept so a test can assertSame that a wrapper hands this exact result back.
		return lastResult = new AuthorizeFeaturesResultImpl(grants.build(), failures.build());
	}

	/**
	 * Package-level and overridable; a test subclasses it to return grants whose isRevoked blocks.
	 */
	AuthorizedFeatureImpl grant(String id) {
		return new AuthorizedFeatureImpl(id, id + "_name", featureParam, packageId, instanceParam, expiryDate, maintenanceDate);
	}

	@Override
	public void releaseFeatures(Iterable<? extends AuthorizedFeature> features) throws FeatureServiceException {
		check();
		for (AuthorizedFeature feature : features) {
			released.add(feature);
		}
	}

	@Override
	public ImmutableSet<String> getAvailableFeatureIds() throws FeatureServiceException {
		check();
		return availableIds;
	}

	@Override
	public ImmutableSet<LicenseFeatureInfo> getAvailableFeatures() throws FeatureServiceException {
		check();
		return availableFeatures;
	}

	@Override
	public Long getPoolSizeForFeature(String featureId) throws FeatureServiceException {
		check();
		return poolSize;
	}

	@Override
	public String getActivePackageId() throws FeatureServiceException {
		check();
		return packageId;
	}

	@Override
	public LicenseServerStatusInfo getLicenseServerStatus() throws FeatureServiceException {
		// Skips check(), so this answers the same offline status even while failing is set.
		return LicenseServerStatusInfo.EMPTY_OFFLINE_STATUS;
	}

	/**
	 * Builds feature info with only an id and null dates; tests share one instance between
	 * services to check set intersection.
	 */
	static LicenseFeatureInfo info(final String featureId) {
		return new LicenseFeatureInfo() {
			public String getFeatureId() { return featureId; }
			public Calendar getExpiryDate() { return null; }
			public Calendar getMaintenanceDate() { return null; }
		};
	}

	/** Waits, at most 30 s, until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 30000 ms; the final assert fails the test if the condition
		// never held by the deadline.
		final long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

}
