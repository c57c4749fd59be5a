/*
 * Tests the reacquiring holders against FakeService. A single holder gives defaults before
 * acquiring and converts the parameter to the requested type. It keeps polling after a denial or
 * service error, and reacquires after revocation. The multiple holder holds exactly the id list
 * passed to acquire, reports per-id failures, and answers defaults for ids it does not track. A
 * package change releases grants, tells listeners once and reacquires.
 */
package ca.obbezo.security.feature;

import com.google.common.collect.ImmutableList;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import static ca.obbezo.security.feature.FeatureServiceTestUtils.*;
import static org.junit.Assert.*;

public class ReacquiringFeatureHolderTest {

	private final FakeService service = new FakeService();
	private final FeatureServices featureServices = FeatureServices.getInstance();

	@Test
	public void acquireGrantsAndReleaseHandsTheGrantBack() throws Exception {
		service.featureParam = "42";
		service.expiryDate = new Date(5000);
		final ReacquiringFeatureHolder holder = featureServices.newReacquiringFeatureHolder(service, FEATURE_ID1);
		// Nothing is held yet, so the given default comes back.
		assertEquals("default", holder.getFeatureParam(FEATURE_ID1, String.class, "default"));
		holder.acquire();
		assertTrue(holder.hasFeature());
		assertEquals("42", holder.getFeatureParam(FEATURE_ID1, String.class, null));
		// The string "42" converts to Integer, while the test expects a RuntimeException for Long.
		assertEquals(Integer.valueOf(42), holder.getFeatureParam(FEATURE_ID1, Integer.class, null));
		try {
			holder.getFeatureParam(FEATURE_ID1, Long.class, null);
			fail();
		} catch (RuntimeException expected) {
		}
		assertEquals(new Date(5000), holder.getExpiryDate(FEATURE_ID1));
		service.packageId = "package2";
		assertEquals("package2", holder.getLicensePackageId());
		service.failing = true;
		// While the service fails, the last package id it read, "package1", is returned instead of
		// "package2".
		assertEquals("package1", holder.getLicensePackageId());
		service.failing = false;
		holder.release();
		assertFalse(holder.hasFeature());
		assertEquals(service.granted, service.released);

		holder.acquire();
		// Revokes the first grant, which was already released; the holder now holds the second
		// grant, so it still has the feature.
		service.granted.get(0).revoke();
		assertTrue(holder.hasFeature());
		holder.release();
	}

	@Test
	public void aDeniedFeatureIsPolledEachPeriodUntilGranted() throws Exception {
		service.denied.add(FEATURE_ID1);
		// The third argument sets the polling period, and the test expects polls at least 500 ms
		// apart with a value of 1.
		final ReacquiringFeatureHolder holder = featureServices.newReacquiringFeatureHolder(service, FEATURE_ID1, 1);
		try {
			holder.acquire();
			fail();
		} catch (ReacquiringFeatureHolder.FeatureNotAvailableException expected) {
		}
		// The denial is kept and can be read after acquire throws, then cleared once the feature
		// is granted.
		assertEquals(FAILURE_REASON, holder.getAuthorizationFailure().getReason());
		FakeService.waitFor(() -> service.requests.size() >= 3);
		assertTrue(service.requestTimes.get(2) - service.requestTimes.get(1) >= 500);
		service.denied.clear();
		FakeService.waitFor(holder::hasFeature);
		assertNull(holder.getAuthorizationFailure());
		holder.releaseQuietly();
		assertEquals(service.granted, service.released);
	}

	@Test
	public void aRevokedFeatureIsReacquired() throws Exception {
		final ReacquiringFeatureHolder holder = featureServices.newReacquiringFeatureHolder(service, FEATURE_ID1);
		holder.acquire();
		service.granted.get(0).revoke();
		// Revocation drops the feature at once, before the background reacquire brings a second
		// grant.
		assertFalse(holder.hasFeature());
		FakeService.waitFor(holder::hasFeature);
		assertEquals(2, service.granted.size());
		holder.release();
	}

	@Test
	public void aServiceErrorIsRethrownAndPolled() throws Exception {
		final ReacquiringFeatureHolder holder = featureServices.newReacquiringFeatureHolder(service, FEATURE_ID1);
		// A service error is rethrown by acquire, yet polling continues, so the feature arrives
		// once the service recovers.
		service.failing = true;
		try {
			holder.acquire();
			fail();
		} catch (FeatureService.FeatureServiceException expected) {
		}
		service.failing = false;
		FakeService.waitFor(holder::hasFeature);
		holder.release();
	}

	@Test
	public void aPackageChangeReleasesTellsTheListenersAndReacquires() throws Exception {
		final List<String> changes = new CopyOnWriteArrayList<>();
		final ReacquiringMultipleFeatureHolder holder = featureServices.newReacquiringMultipleFeatureHolder(service, FEATURE_ID1);
		holder.acquireAllFeatures();
		// One listener registered for two ids is told only once per package change, as the single
		// entry shows.
		holder.addFeatureChangeListener(ImmutableList.of(FEATURE_ID1, FEATURE_ID2), changes::add);
		holder.releaseAllFeatures();
		holder.acquireAllFeatures();
		service.packageId = "package2";
		FakeService.waitFor(() -> !changes.isEmpty());
		assertEquals(ImmutableList.of("package2"), changes);
		// The package change released every grant made so far.
		assertEquals(service.granted, service.released);
		FakeService.waitFor(() -> holder.hasFeature(FEATURE_ID1));
		// Three grants: the first acquire, the second acquire, and the reacquire after the change.
		assertEquals(3, service.granted.size());
		holder.shutdown();
	}

	@Test
	public void multipleHolderAcquiresAndReleasesByList() throws Exception {
		service.expiryDate = new Date(5000);
		final ReacquiringMultipleFeatureHolder holder = featureServices.newReacquiringMultipleFeatureHolder(service, ImmutableList.of(FEATURE_ID1, FEATURE_ID2, FEATURE_ID3));
		holder.acquire(ImmutableList.of(FEATURE_ID1, FEATURE_ID2));
		assertHeld(holder, true, true, false);
		// Acquiring a list drops tracked ids outside it: FEATURE_ID1 goes, FEATURE_ID2 is kept
		// without a new request.
		holder.acquire(ImmutableList.of(FEATURE_ID2, FEATURE_ID3));
		assertHeld(holder, false, true, true);
		holder.addFeatureChangeListener(ImmutableList.of(FEATURE_ID1), packageId -> { });
		// Only FEATURE_ID1's grant was released; FEATURE_ID2's grant stayed held.
		assertEquals(ImmutableList.of(service.granted.get(0)), service.released);
		holder.acquireAllFeatures();
		assertHeld(holder, true, true, true);
		assertEquals(FEATURE_PARAM, holder.getFeatureParam(FEATURE_ID1, String.class, null));
		assertEquals(new Date(5000), holder.getExpiryDate(FEATURE_ID1));
		assertEquals("package1", holder.getLicensePackageId());
		holder.releaseAllFeaturesOtherThan(ImmutableList.of(FEATURE_ID3));
		assertHeld(holder, false, false, true);
		holder.releaseAllFeatures();
		assertHeld(holder, false, false, false);
		assertEquals(service.granted.size(), service.released.size());
	}

	@Test
	public void multipleHolderAnswersForDeniedAndUnknownIds() throws Exception {
		service.denied.add(FEATURE_ID1);
		final ReacquiringMultipleFeatureHolder holder = featureServices.newReacquiringMultipleFeatureHolder(service, FEATURE_ID1);
		holder.acquireAllFeatures();
		assertFalse(holder.hasFeature(FEATURE_ID1));
		assertEquals(FAILURE_REASON, holder.getAuthorizationFailure(FEATURE_ID1).getReason());
		// FEATURE_ID4 is not tracked, so it answers false, the default, and null for both the date
		// and the failure.
		assertFalse(holder.hasFeature(FEATURE_ID4));
		assertEquals("default", holder.getFeatureParam(FEATURE_ID4, String.class, "default"));
		assertNull(holder.getExpiryDate(FEATURE_ID4));
		assertNull(holder.getAuthorizationFailure(FEATURE_ID4));
		service.failing = true;
		// Unlike the single holder's acquire, this call returns without throwing while the service
		// fails.
		holder.acquireAllFeatures();
		holder.shutdown();
	}

	private static void assertHeld(ReacquiringMultipleFeatureHolder holder, boolean... held) {
		assertEquals(held[0], holder.hasFeature(FEATURE_ID1));
		assertEquals(held[1], holder.hasFeature(FEATURE_ID2));
		assertEquals(held[2], holder.hasFeature(FEATURE_ID3));
	}

}
