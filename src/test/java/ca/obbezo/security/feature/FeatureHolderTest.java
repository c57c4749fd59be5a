/*
 * Exercises the FeatureHolder and request builder made by FeatureServices against FakeService. A
 * holder keeps one grant across checks and requests a new one only after revocation, with
 * concurrent checkers sharing a single re-request. Denials and service errors surface as
 * FeatureHolderException, while hasFeature answers from the available ids. The builder merges ids
 * and access parameters into one request and turns a grant released after its maintenance date
 * into a failure.
 */
package ca.obbezo.security.feature;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static ca.obbezo.security.feature.FeatureServiceTestUtils.*;
import static org.junit.Assert.*;

public class FeatureHolderTest {

	private final FakeService service = new FakeService();
	private final FeatureServices featureServices = FeatureServices.getInstance();

	@Test
	public void checkFeatureKeepsTheGrantAndRequestsAgainAfterRevocation() throws Exception {
		final List<FeatureService.AuthorizedFeature> revoked = new CopyOnWriteArrayList<>();
		// The third argument is the access-parameter set sent with each request; the fourth is the
		// revoke listener.
		final FeatureHolder holder = featureServices.newFeatureHolder(service, FEATURE_ID1, ImmutableSet.of("v2"), revoked::add);
		holder.checkFeature();
		holder.checkFeature();
		// The second check reused the held grant, so only one request reached the service.
		assertEquals(1, service.requests.size());
		assertEquals(ImmutableSet.of("v2"), service.accessParameters.get(0));

		service.granted.get(0).revoke();
		// The listener ran during revoke(), since it is read straight after with no wait.
		assertEquals(ImmutableList.of(service.granted.get(0)), revoked);
		holder.checkFeature();
		assertEquals(2, service.requests.size());

		holder.releaseFeature();
		// Only the second, current grant is handed back; the revoked first grant is not released.
		assertEquals(ImmutableList.of(service.granted.get(1)), service.released);
	}

	@Test
	public void twoThreadsFindingTheFeatureRevokedRequestItOnce() throws Exception {
		// Once a grant is revoked, each isRevoked call blocks until both threads have reached it,
		// forcing both checks to overlap; the 5 s bound lets a lone caller continue instead of
		// hanging.
		final CountDownLatch bothChecking = new CountDownLatch(2);
		final FakeService service = new FakeService() {
			@Override
			AuthorizedFeatureImpl grant(String id) {
				return new AuthorizedFeatureImpl(id, null, null, null) {
					@Override
					public boolean isRevoked() {
						if (super.isRevoked()) {
							bothChecking.countDown();
							try {
								bothChecking.await(5, TimeUnit.SECONDS);
							} catch (InterruptedException e) {
								throw new IllegalStateException(e);
							}
						}
						return super.isRevoked();
					}
				};
			}
		};
		final FeatureHolder holder = featureServices.newFeatureHolder(service, FEATURE_ID1, null, feature -> { });
		holder.checkFeature();
		service.granted.get(0).revoke();
		final Thread other = new Thread(() -> {
			try {
				holder.checkFeature();
			} catch (FeatureHolder.FeatureHolderException e) {
				throw new IllegalStateException(e);
			}
		});
		other.start();
		holder.checkFeature();
		other.join();
		// Two requests means the initial grant plus a single re-request, even though both threads
		// found the grant revoked.
		assertEquals(2, service.requests.size());
	}

	@Test
	public void checkFeatureThrowsOnDenialAndServiceError() {
		final FeatureHolder holder = featureServices.newFeatureHolder(service, FEATURE_ID1, null, null);
		service.denied.add(FEATURE_ID1);
		try {
			holder.checkFeature();
			fail();
		} catch (FeatureHolder.FeatureHolderException e) {
			// A denial's message is the failure reason from the service.
			assertEquals(FAILURE_REASON, e.getMessage());
		}
		service.failing = true;
		try {
			holder.checkFeature();
			fail();
		} catch (FeatureHolder.FeatureHolderException e) {
			// A service error is wrapped, with the original FeatureServiceException kept as the
			// cause.
			assertTrue(e.getCause() instanceof FeatureService.FeatureServiceException);
		}
	}

	@Test
	public void hasFeatureAnswersFromAvailableIdsAndFalseOnError() {
		final FeatureHolder holder = featureServices.newFeatureHolder(service, FEATURE_ID1, null, null);
		service.availableIds = ImmutableSet.of(FEATURE_ID1);
		assertTrue(holder.hasFeature(FEATURE_ID1));
		assertFalse(holder.hasFeature(FEATURE_ID2));
		service.failing = true;
		// A service error gives false rather than an exception.
		assertFalse(holder.hasFeature(FEATURE_ID1));
	}

	@Test
	public void requestReleasesAndRejectsAGrantReleasedAfterItsMaintenanceDate() throws Exception {
		// The maintenance date is 1000 ms and FEATURE_ID1's release date is 2000 ms, so
		// FEATURE_ID1 is granted, released at once and reported as a failure, while FEATURE_ID2,
		// which has no date, stays granted.
		service.maintenanceDate = new Date(1000);
		final FeatureService.AuthorizeFeaturesResult result = featureServices.newRequestBuilder(service)
			.featureId(FEATURE_ID1)
			.featureIds(ImmutableList.of(FEATURE_ID2))
			.accessParameter("a")
			.accessParameters(ImmutableSet.of("b"))
			.releaseDatesByFeatureId(ImmutableMap.of(FEATURE_ID1, new Date(2000)))
			.request();
		// featureId and featureIds are merged into one request, and "a" and "b" into one
		// access-parameter set.
		assertEquals(ImmutableSet.of(FEATURE_ID1, FEATURE_ID2), service.requests.get(0));
		assertEquals(ImmutableSet.of("a", "b"), service.accessParameters.get(0));
		assertEquals(ImmutableList.of(service.granted.get(0)), service.released);
		assertEquals(FEATURE_ID2, result.getAuthorizedFeatures().iterator().next().getFeatureId());
		final FeatureService.AuthorizationFailure failure = result.getFailures().get(0);
		assertEquals(FEATURE_ID1, failure.getFeatureId());
		assertEquals(DenialReasonCode.RELEASED_AFTER_MAINTENANCE_DATE, failure.getDenialReasonCode());
	}

	@Test
	public void requestPassesAnEqualOrMissingDateAndReturnsTheSameResult() throws Exception {
		// A release date equal to the maintenance date (1000 = 1000) is not after it, and
		// FEATURE_ID2 has no date, so nothing is rejected.
		service.maintenanceDate = new Date(1000);
		final FeatureService.AuthorizeFeaturesResult result = featureServices.newRequestBuilder(service)
			.featureIds(ImmutableList.of(FEATURE_ID1, FEATURE_ID2))
			.releaseDatesByFeatureId(ImmutableMap.of(FEATURE_ID1, new Date(1000)))
			.request();
		// With nothing rejected, the service's own result object comes back unchanged.
		assertSame(service.lastResult, result);
		assertTrue(service.released.isEmpty());
	}

}
