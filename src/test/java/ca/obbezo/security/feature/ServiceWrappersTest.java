/*
 * Tests the two service wrappers built by FeatureServices. The caching service shares one grant
 * per id and releases it to the wrapped service only when the last user hands it back. It drops
 * revoked grants and passes failures and other calls through unchanged. The multiple service
 * grants an id only when every wrapped service grants it, and releases partial grants. Revoking
 * any inner grant revokes the combined one. Available ids and features are intersected, and pool
 * size takes the minimum or null.
 */
package ca.obbezo.security.feature;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import static ca.obbezo.security.feature.FeatureServiceTestUtils.*;
import static org.junit.Assert.*;

public class ServiceWrappersTest {

	private final FakeService service = new FakeService();
	private final FakeService other = new FakeService();
	private final FeatureServices featureServices = FeatureServices.getInstance();

	/**
	 * getOnlyElement throws unless the result holds exactly one grant.
	 */
	private static FeatureService.AuthorizedFeature only(FeatureService.AuthorizeFeaturesResult result) {
		return Iterables.getOnlyElement(result.getAuthorizedFeatures());
	}

	@Test
	public void cachedGrantIsSharedAndReturnedByTheLastUser() throws Exception {
		service.availableIds = SET_FEATURE_ID1;
		final CachingFeatureService cache = featureServices.newCachingFeatureService(service);
		final FeatureService.AuthorizedFeature first = only(cache.authorizeFeatures(SET_FEATURE_ID1));
		assertSame(first, only(cache.authorizeFeatures(SET_FEATURE_ID1)));
		assertEquals(1, service.requests.size());
		assertTrue(cache.cacheContains(FEATURE_ID1));
		// Two users hold the grant, so the first release reaches no service; the second one does
		// and empties the cache.
		cache.releaseFeatures(ImmutableList.of(first));
		assertTrue(service.released.isEmpty());
		cache.releaseFeatures(ImmutableList.of(first));
		assertEquals(ImmutableList.of(first), service.released);
		assertFalse(cache.cacheContains(FEATURE_ID1));
		// These calls pass straight through to the wrapped service.
		assertEquals(SET_FEATURE_ID1, cache.getAvailableFeatureIds());
		assertEquals(service.availableFeatures, cache.getAvailableFeatures());
		assertEquals(service.poolSize, cache.getPoolSizeForFeature(FEATURE_ID1));
		assertEquals(service.packageId, cache.getActivePackageId());
		assertSame(service.getLicenseServerStatus(), cache.getLicenseServerStatus());
	}

	@Test
	public void cacheDropsARevokedGrantAndPassesFailuresOn() throws Exception {
		service.denied.add(FEATURE_ID2);
		final CachingFeatureService cache = featureServices.newCachingFeatureService(service);
		final FeatureService.AuthorizeFeaturesResult result = cache.authorizeFeatures(ImmutableSet.of(FEATURE_ID1, FEATURE_ID2));
		assertEquals(FEATURE_ID2, result.getFailures().get(0).getFeatureId());
		service.granted.get(0).revoke();
		final FeatureService.AuthorizedFeature renewed = only(cache.authorizeFeatures(SET_FEATURE_ID1));
		// The revoked grant is not served from the cache; a new request yields the service's
		// second grant.
		assertSame(service.granted.get(1), renewed);
	}

	@Test
	public void combinedGrantNeedsEveryServiceAndReleasesTheInnerGrants() throws Exception {
		other.denied.add(FEATURE_ID2);
		service.featureParam = null;
		// Only the second service has a parameter; the combined grant reports "p2" and takes the
		// first service's expiry.
		other.featureParam = "p2";
		service.expiryDate = new Date(5000);
		final MultipleFeatureService multiple = featureServices.newMultipleFeatureService(ImmutableList.of(service, other));
		final FeatureService.AuthorizeFeaturesResult result = multiple.authorizeFeatures(ImmutableSet.of(FEATURE_ID1, FEATURE_ID2), ImmutableSet.of("a"));
		assertEquals(ImmutableSet.of("a"), service.accessParameters.get(0));
		assertEquals(ImmutableSet.of("a"), other.accessParameters.get(0));
		assertEquals(FEATURE_ID2, Iterables.getOnlyElement(result.getFailures()).getFeatureId());
		final FeatureService.AuthorizedFeature grant = only(result);
		assertEquals(FEATURE_ID1, grant.getFeatureId());
		assertEquals("p2", grant.getFeatureParameter());
		assertEquals(new Date(5000), grant.getExpiryDate());
		final FeatureService.AuthorizedFeature rejected = Iterables.find(service.granted, f -> f.getFeatureId().equals(FEATURE_ID2));
		// FEATURE_ID2 was granted by the first service but denied by the other, so that partial
		// grant is released.
		assertEquals(ImmutableList.of(rejected), service.released);

		final List<FeatureService.AuthorizedFeature> revoked = new CopyOnWriteArrayList<>();
		grant.addRevokeListener(revoked::add);
		other.granted.get(0).revoke();
		assertTrue(grant.isRevoked());
		// Revoking the other service's inner grant revokes the combined grant and tells its
		// listener.
		assertEquals(ImmutableList.of(grant), revoked);

		multiple.releaseFeatures(ImmutableList.of(grant));
		final FeatureService.AuthorizedFeature fromFirst = Iterables.find(service.granted, f -> f.getFeatureId().equals(FEATURE_ID1));
		assertEquals(ImmutableSet.of(rejected, fromFirst, other.granted.get(0)), ImmutableSet.copyOf(service.released));
		assertEquals(service.released, other.released);

		// When the other service throws, the grant the first service made in that same call is
		// released before the exception propagates.
		other.failing = true;
		try {
			multiple.authorizeFeatures(SET_FEATURE_ID1);
			fail();
		} catch (FeatureService.FeatureServiceException expected) {
		}
		assertEquals(Iterables.getLast(service.granted), Iterables.getLast(service.released));
	}

	@Test
	public void combinedAvailabilityIsTheIntersectionAndPoolSizeTheMinimum() throws Exception {
		final FeatureService.LicenseFeatureInfo shared = FakeService.info(FEATURE_ID2);
		service.availableIds = ImmutableSet.of(FEATURE_ID1, FEATURE_ID2);
		other.availableIds = ImmutableSet.of(FEATURE_ID2, FEATURE_ID3);
		service.availableFeatures = ImmutableSet.of(FakeService.info(FEATURE_ID1), shared);
		other.availableFeatures = ImmutableSet.of(shared);
		other.poolSize = 3L;
		final MultipleFeatureService multiple = featureServices.newMultipleFeatureService(ImmutableList.of(service, other));
		assertEquals(ImmutableSet.of(FEATURE_ID2), multiple.getAvailableFeatureIds());
		assertEquals(ImmutableSet.of(shared), multiple.getAvailableFeatures());
		// FEATURE_ID2 is the only id in both services; the pool size is the minimum of 10 and 3.
		assertEquals(Long.valueOf(3), multiple.getPoolSizeForFeature(FEATURE_ID1));
		other.poolSize = null;
		// A null size from any service makes the combined size null.
		assertNull(multiple.getPoolSizeForFeature(FEATURE_ID1));
	}

}
